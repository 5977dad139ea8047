package es.zaltaren.sdk.internal

import es.zaltaren.sdk.utils.Handler

internal class DownloadAllBuildingsCoroutine(
    private val downloader: OrganizationBuildingsDownloader,
    private val request: FetchOptions,
    private val handler: Handler<Any>
) {

    suspend fun invokeSuspend() {
        try {
            downloader.loadBuildings(request)
            // Success carries no payload, so the handler gets null.
            handler.onSuccess(null)
        } catch (typedEx: BuildingDownloadException) {
            typedEx.printStackTrace()
            handler.onFailure(typedEx.error)
        } catch (e: Exception) {
            e.printStackTrace()
            handler.onFailure(ErrorFactory.fromException(e))
        }
    }

}
