package es.zaltaren.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.model.calibration.LocalCalibration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a building's calibration files in one multipart request (part sim_file[attachment]); the
 * answer goes to the CalibrationUploadCallback, which retries through handler.
 */
public class CalibrationUploader {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BuildingRepository repository;

    public CalibrationUploader(BuildingRepository repository) {
        this.repository = repository;
    }

    public void upload(CalibrationUploadCallback callback) {
        List<File> files = new ArrayList<>();
        for (LocalCalibration calibration : callback.calibrations) {
            files.add(calibration.getFile());
        }
        repository.uploadSimFile(String.valueOf(callback.buildingId), files, callback);
    }
}
