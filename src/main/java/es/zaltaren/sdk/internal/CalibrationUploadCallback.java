/*
 * Finishes one calibration upload. On success it moves each uploaded calibration file into
 * calibrations/uploaded and passes the list to the wrapped callback. On failure it may schedule a
 * retry, or discard the files and the building's cached data, and then hands the error to the
 * wrapped callback.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.calibration.LocalCalibration;
import es.zaltaren.sdk.utils.Handler;

import java.io.IOException;
import java.util.List;

public class CalibrationUploadCallback implements Handler<byte[]> {
    public final CalibrationUploader uploader;
    public final Handler callback;
    public final List<LocalCalibration> calibrations;
    public final int buildingId;
    public final int count;
    public final boolean flag;
    public final List extra;

    public CalibrationUploadCallback(CalibrationUploader uploader, Handler callback, List<LocalCalibration> calibrations, int buildingId, int count, boolean flag, List extra) {
        this.uploader = uploader;
        this.callback = callback;
        this.calibrations = calibrations;
        this.buildingId = buildingId;
        this.count = count;
        this.flag = flag;
        this.extra = extra;
    }

    @Override
    public void onSuccess(byte[] ignore) {
        // A file that cannot be moved is deleted instead, so it is not left in place.
        for (LocalCalibration localCalibration : calibrations) {
            try {
                FileUtils.moveFile(localCalibration.getFile(), "calibrations/uploaded");
            } catch (IOException e) {
                localCalibration.getFile().delete();
            }
        }

        this.callback.onSuccess(calibrations);

    }

    @Override
    public void onFailure(es.zaltaren.sdk.error.Error error) {
        try {
            // Error 3001: the upload is retried after 10 seconds
            if (error.getCode() == 3001) {
                // Retries after 10000 ms through a CalibrationUploadRetryTask that receives this
                // callback and its saved arguments; the error is still forwarded below.
                uploader.handler.postDelayed(new CalibrationUploadRetryTask(this), 10000);
            } else if (error.getCode() == 422) {
                for (LocalCalibration localCalibration : calibrations) {
                    localCalibration.getFile().delete();
                }

                ((CacheManager) SdkState.cache).clearBuilding("" + buildingId);
            }

            this.callback.onFailure(error);
        } catch (Exception exception) {
            this.callback.onFailure(error);
        }

    }
}
