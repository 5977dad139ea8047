package es.zaltaren.sdk.internal

import android.content.Context
import es.zaltaren.sdk.calibration.CalibrationManager
import es.zaltaren.sdk.model.calibration.CalibrationScans
import es.zaltaren.sdk.model.calibration.LocalCalibration
import es.zaltaren.sdk.model.calibration.ScansType
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.Floor
import es.zaltaren.sdk.utils.Handler

/**
 * The calibration manager: fetches a floor's calibration data (Wi-Fi and BLE scans, calibrated
 * areas, the scans of each calibration), keeping the fetched scans by floor, and uploads the
 * calibrations recorded on this device. While a calibration runs, calibrator is set.
 */
internal class CalibrationManagerImpl(val context: Context, val repository: BuildingRepository) : CalibrationManager {

    @Volatile
    var calibrator: Calibrator? = null

    /** The last Wi-Fi and BLE scans fetched, by floor identifier. */
    val wifiScans = HashMap<String, CalibrationWifiScans>()
    val bleScans = HashMap<String, BleScanModel>()

    private val uploader = CalibrationUploader(repository)

    fun isCalibrating(): Boolean = calibrator?.running == true

    fun fetchWifiScans(building: Building, floor: Floor, handler: Handler<Any>) =
        WifiScansFetchTask(this, floor, handler, building).run()

    fun fetchBleScans(building: Building, floor: Floor, handler: Handler<Any>) =
        FetchBleScansTask(this, floor, handler, building).run()

    /** The areas come with each point's coordinates. */
    fun fetchCalibratedAreas(building: Building, floor: Floor, handler: Handler<Any>) =
        CalibratedAreasFetcher(this, floor, handler, building).run()

    fun fetchScans(floor: Floor, type: ScansType, handler: Handler<List<CalibrationScans>>) =
        repository.fetchScans(PoiCacheConfig.CALIBRATION_SCANS, floor, type, handler)

    /**
     * Sends the building's calibration files; on success they are moved to
     * calibrations/uploaded and the handler gets them.
     */
    fun uploadCalibrations(buildingId: Int, calibrations: List<LocalCalibration>, handler: Handler<List<LocalCalibration>>) =
        uploader.upload(
            CalibrationUploadCallback(uploader, handler, calibrations, buildingId, calibrations.size, false, emptyList<Any>())
        )

    companion object {
        @Synchronized
        fun cacheWifiScans(owner: CalibrationManagerImpl, scans: CalibrationWifiScans, building: Building, floor: Floor) {
            owner.wifiScans[floor.identifier] = scans
        }

        @Synchronized
        fun cacheBleScans(owner: CalibrationManagerImpl, scans: BleScanModel, building: Building, floor: Floor) {
            owner.bleScans[floor.identifier] = scans
        }
    }

    /**
     * A calibration being recorded; listener learns why it was stopped.
     */
    class Calibrator(val listener: CalibrationListener?) {
        @Volatile
        var running = false
    }

    fun interface CalibrationListener {
        fun onError(code: CalibrationManager.Code)
    }
}
