package es.zaltaren.sdk.model.calibration;

/**
 * The kind of calibration scans asked for.
 */
public enum ScansType {
    GT,
    WIFI,
    BLE
}
