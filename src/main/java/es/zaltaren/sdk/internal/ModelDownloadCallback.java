package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenModelTask;

import java.io.File;

/**
 * Implements CallBack Function when finishing downloading ZipModel
 */
public class ModelDownloadCallback implements Handler<byte[]> {

    public final BuildingRepository owner;
    public final String modelName;
    public final Handler callback;

    /**
     * Handles the downloaded zip: it writes it under the tiles directory, unzips it into the
     * model's directory in the cache (modelName is the building's identifier, as in the CartographyFile
     * the location session gets) and reports that directory's path as a String.
     */
    public ModelDownloadCallback(BuildingRepository repository, String modelName, Handler callback) {
        this.owner = repository;
        this.modelName = modelName;
        this.callback = callback;
    }

    @Override
    public void onFailure(es.zaltaren.sdk.error.Error error) {
        this.callback.onFailure(error);
    }

    @Override
    public void onSuccess(byte[] bytes) {
        File path = SdkState.cache.getOrCreateBuildingModelDirectory(modelName);
        if (! path.exists()) path.mkdir();
        File zipfile = new File(ZaltarenUtils.getTilesDir(owner.getContext()), modelName + ".zip");
        if (FileUtils.writeBytes(zipfile, bytes)){
            EventTracker.logEvent("Download Successful. Start unzip.", "thread_info");
            boolean unzipOk = ZipUtils.unzipToDirectory(zipfile.toString(), path.toString());
            // The zip is deleted whether or not unzipping succeeded, but only when writing it
            // succeeded.
            zipfile.delete();
            if (unzipOk) {
                EventTracker.logEvent("Unzip OK. Zip deleted. " , "thread_info");
                this.callback.onSuccess(path.toString());
                return;
            }
        }
        // A failed write and a failed unzip both report the DOWNLOADING error type.
        this.callback.onFailure(ErrorFactory.fromException(new Exception(ZaltarenModelTask.ModelOfBuildingTaskCallback.ErrorType.DOWNLOADING.name())));
    }
}
