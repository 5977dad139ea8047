package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.CartesianCoordinate
import org.json.JSONObject

/**
 * A floor's calibration scans of one sensor: where each scan was taken (cartesian, in metres) and
 * the signal strength of each emitter it read, by emitter id.
 */
class CalibrationWifiScans(val scans: List<Scan>) {
    class Scan(val position: CartesianCoordinate, val readings: Map<String, Int>)
}

/**
 * The BLE scans have the Wi-Fi scans' shape; their ids are beacon keys (major * 10000 + minor).
 */
typealias BleScanModel = CalibrationWifiScans

/**
 * {"scans": [{x, y, readings: [{id, rssi}]}]}
 */
internal class ScansParser : JsonParser<CalibrationWifiScans> {
    override fun fromJson(json: JSONObject): CalibrationWifiScans {
        val scans = json.getJSONArray("scans")
        return CalibrationWifiScans((0 until scans.length()).map { i ->
            val scan = scans.getJSONObject(i)
            val readings = scan.getJSONArray("readings")
            CalibrationWifiScans.Scan(
                CartesianCoordinate(scan.getDouble("x"), scan.getDouble("y")),
                (0 until readings.length()).associate {
                    readings.getJSONObject(it).let { reading -> reading.getString("id") to reading.getInt("rssi") }
                }
            )
        })
    }
}
