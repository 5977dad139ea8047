package es.zaltaren.sdk.location;

/**
 * States of the positioning system, told to the listeners. Callers branch on some positions
 * (STARTING 0, PREPARING_POSITIONING_MODEL 1, USER_NOT_IN_BUILDING 6, STARTED 7, STOPPED 20), so the
 * order stays; the RESERVED entries only keep those positions.
 */
public enum LocationStatus {
    STARTING,
    PREPARING_POSITIONING_MODEL,
    CALCULATING,
    COMPASS_CALIBRATION_NEEDED,
    COMPASS_CALIBRATION_NOT_NEEDED,
    WIFI_SCAN_THROTTLED,
    USER_NOT_IN_BUILDING,
    STARTED,
    BLE_NOT_AVAILABLE,
    BLE_SENSOR_DISABLED_BY_USER,
    AUTO_ENABLE_BLE_FORBIDDEN,
    TIME_SETTINGS_MANUAL,
    GEOFENCES_NOT_AVAILABLE,
    GLOBAL_LOCATION_NOT_FOUND,
    RESERVED_14,
    RESERVED_15,
    RESERVED_16,
    RESERVED_17,
    RESERVED_18,
    RESERVED_19,
    STOPPED
}
