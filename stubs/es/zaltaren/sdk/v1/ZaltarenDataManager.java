// Stand-in for the product's native positioning engine (es.zaltaren.sdk.v1), which can't be had:
// its model retrieval. A building's model is downloaded from the SDK's server and unzipped into the
// building's model directory, whose path the handler gets; a building with no model url is not
// calibrated.
package es.zaltaren.sdk.v1;

import es.zaltaren.sdk.internal.BuildingConfig;
import es.zaltaren.sdk.internal.ErrorFactory;
import es.zaltaren.sdk.internal.FetchOptions;
import es.zaltaren.sdk.internal.ModelDownloadCallback;
import es.zaltaren.sdk.internal.SdkState;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.utils.Handler;

public class ZaltarenDataManager {

    private static final ZaltarenDataManager INSTANCE = new ZaltarenDataManager();

    public static ZaltarenDataManager getZaltarenDataManager() {
        return INSTANCE;
    }

    public void retrieveModelForBuilding(BuildingConfig config, FetchOptions options, Handler<String> handler) {
        if (config.getUrl() == null || URL.EMPTY.equals(config.getUrl())) {
            handler.onFailure(ErrorFactory.fromException(
                    new Exception(ZaltarenModelTask.ModelOfBuildingTaskCallback.ErrorType.NOT_CALIBRATED.name())));
            return;
        }
        SdkState.buildingLoader.downloadModel(config.getBuildingId(), options,
                new ModelDownloadCallback(SdkState.buildingLoader, config.getBuildingId(), handler));
    }
}
