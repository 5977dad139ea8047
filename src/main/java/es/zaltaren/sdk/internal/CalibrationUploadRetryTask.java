package es.zaltaren.sdk.internal;

/**
 * Sends a failed calibration upload again, with the same callback.
 */
public class CalibrationUploadRetryTask implements Runnable {
    private final CalibrationUploadCallback callback;

    public CalibrationUploadRetryTask(CalibrationUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.uploader.upload(callback);
    }
}
