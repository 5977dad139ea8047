/*
 * Turns a JSON object holding a "scans" array into a list of CalibrationScans, each carrying its
 * gt, wifi and ble coordinate lists read by parseCoordinates.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.calibration.CalibrationScans;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalibrationParser implements JsonParserBase<Object> {


    @Override
    public Object parse(String json) throws JSONException {
        List<CalibrationScans> calibrationList = null;

        // Null or empty input returns null rather than an empty list; a body without a "scans"
        // array throws JSONException.
        if (json != null && !json.isEmpty()) {
            final JSONObject body = new JSONObject(json);
            calibrationList = new ArrayList<>();

            final JSONArray calibrations = body.getJSONArray("scans");

            for (int i = 0; i < calibrations.length(); i++) {
                final JSONObject scan = calibrations.getJSONObject(i);
                // Each scan needs a calibration_id, or the whole parse throws.
                final String calibrationId = scan.getString("calibration_id");
                final List<CartesianCoordinate> gt = parseCoordinates(scan, "gt"),
                        wifi = parseCoordinates(scan, "wifi"),
                        ble = parseCoordinates(scan, "ble");
                calibrationList.add(new CalibrationScans(calibrationId, gt, wifi, ble));
            }
        }

        return calibrationList;
    }

    public final List<CartesianCoordinate> parseCoordinates(JSONObject scan, String key) throws JSONException {
        List<CartesianCoordinate> scanList = new ArrayList<>();
        JSONArray jsonList = scan.optJSONArray(key);

        // A missing or non-array key gives null, which is stored as-is in the scan; an empty array
        // gives an empty list.
        if (jsonList == null) {
            return null;
        }

        for (int j = 0; j < jsonList.length(); j++) {
            JSONObject json = jsonList.getJSONObject(j);
            // Each point needs numeric x and y; a single bad point fails the whole parse.
            CartesianCoordinate c = new CartesianCoordinate(json.getDouble("x"), json.getDouble("y"));
            scanList.add(c);
        }

        return scanList;
    }

}
