/*
 * Holds the scan positions one calibration produced, in fields set once by the constructor. The
 * lists are stored as passed, not copied, so a caller's later changes to them show through the
 * getters. Any getter may return null for a kind of scan the calibration didn't take.
 */
package es.zaltaren.sdk.model.calibration;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.List;

/**
 * Where one calibration of a floor took ground-truth, Wi-Fi and BLE scans (null when it took none
 * of a kind).
 */
public class CalibrationScans {

    private final String calibrationId;
    private final List<CartesianCoordinate> groundTruth;
    private final List<CartesianCoordinate> wifi;
    private final List<CartesianCoordinate> ble;

    public CalibrationScans(String calibrationId, List<CartesianCoordinate> groundTruth,
                            List<CartesianCoordinate> wifi, List<CartesianCoordinate> ble) {
        this.calibrationId = calibrationId;
        this.groundTruth = groundTruth;
        this.wifi = wifi;
        this.ble = ble;
    }

    public String getCalibrationId() {
        return calibrationId;
    }

    public List<CartesianCoordinate> getGroundTruth() {
        return groundTruth;
    }

    public List<CartesianCoordinate> getWifi() {
        return wifi;
    }

    public List<CartesianCoordinate> getBle() {
        return ble;
    }
}
