package es.zaltaren.sdk.model.calibration;

import java.io.File;

/**
 * A calibration recorded on this device, waiting in its file to be uploaded.
 */
public class LocalCalibration {

    private final File file;

    public LocalCalibration(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
