package es.zaltaren.sdk.calibration;

/**
 * Records calibrations of a building's floors.
 */
public interface CalibrationManager {

    /**
     * Why a running calibration was stopped.
     */
    enum Code {
        WIFI_THROTTLED,
        WIFI_SCANNING_DEACTIVATED
    }
}
