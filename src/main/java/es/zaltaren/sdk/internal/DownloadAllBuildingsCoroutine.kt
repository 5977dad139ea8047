/*
 * Wraps a model download as a suspend function of a coroutine scope and reports its outcome to a
 * handler, with null as the success value.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.utils.Handler
import kotlinx.coroutines.CoroutineScope

internal class DownloadAllBuildingsCoroutine(
    private val downloader: ModelApsDataSource,
    private val request: FetchOptions,
    private val handler: Handler<Any?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = invokeSuspend()

    suspend fun invokeSuspend() {
        try {
            downloader.loadModelAps(request)
            handler.onSuccess(null)
        } catch (typedEx: ZaltarenSdkException) {
            typedEx.printStackTrace()
            handler.onFailure(typedEx.error)
        } catch (e: Exception) {
            e.printStackTrace()
            handler.onFailure(ErrorFactory.fromException(e))
        }
    }

}
