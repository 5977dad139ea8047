/*
 * Turns the outcome of a model AP fetch into a Boolean callback result. On success the list is
 * written to the model AP table inside a ModelApsScope coroutine. On failure the stored table is
 * checked, and the error is passed on only if that table is empty.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import kotlinx.coroutines.launch

internal class BuildingApsHandler(private val callback: ContinuationHandler<Boolean>) :
    Handler<Any?> {

    override fun onSuccess(result: Any?) {
        // The cast checks only that the result is a List or null, not its element types. A null
        // result skips the insert, yet success is still reported.
        val mappedModelAps = result as List<ModelKey>?
        val db = SdkState.database.modelApsDao()
        val scope = ModelApsScope(db)
        // The insert runs in a launched coroutine, and success is reported once it is stored.
        scope.launch {
            mappedModelAps?.let {
                BuildingApsInsertCoroutine(scope, it).insert()
            }
            EventTracker.logEvent("Finish DB INSERTS - ${mappedModelAps?.size}", "time_measurement")
            callback.onSuccess(true)
        }
    }

    override fun onFailure(error: Error) {
        val db = SdkState.database.modelApsDao()
        val scope = ModelApsScope(db)
        // Receives true when the table is empty, so a failed fetch with stored rows still reports
        // success.
        val onResult: (Boolean) -> Unit = { isEmpty ->
            if (isEmpty) {
                callback.onFailure(error)
            } else {
                callback.onSuccess(true)
            }
        }
        scope.launch {
            BuildingApsIsEmptyCoroutine(onResult).run()
        }
    }
}
