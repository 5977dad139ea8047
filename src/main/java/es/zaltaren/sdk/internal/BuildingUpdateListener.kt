package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import org.json.JSONException
import java.io.IOException

/**
 * Model info of a newly detected building: when its model is in the cache, the open-sky detector
 * takes the building's thresholds (outdoor-thresholds.json); otherwise it keeps the ones it has.
 */
internal class BuildingUpdateListener(
    private val engine: ZaltarenPositioner,
    private val fetchOptions: FetchOptions
) : Handler<BuildingConfig?> {
    override fun onSuccess(result: BuildingConfig?) {
        if (result == null) return
        try {
            val thresholds = ModelFileStore(result, CacheDirectories(SdkState.cache)).readThresholds()
            (engine.detectionState as OpenSkyDetector).config = thresholds
            engine.logger.log("outdoor thresholds of building " + result.buildingId)
        } catch (e: IOException) {
            engine.logger.log("no outdoor thresholds for building " + result.buildingId)
        } catch (e: JSONException) {
            engine.logger.log("no outdoor thresholds for building " + result.buildingId)
        }
    }

    override fun onFailure(error: Error) {
        engine.logger.log("model info not fetched: " + error)
    }
}
