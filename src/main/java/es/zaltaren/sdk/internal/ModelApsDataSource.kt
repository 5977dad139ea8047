/*
 * Wraps the repository's callback-based model AP fetch in a suspend function, so callers wait for
 * the fetch and store to finish and get a Boolean.
 */
package es.zaltaren.sdk.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.suspendCoroutine

/**
 * Fetches the model APs through the repository and stores them in the local database.
 */
internal class ModelApsDataSource(
    private val repositoryFacade: BuildingRepository,
    coroutineContext: CoroutineContext = Dispatchers.Default
) : CoroutineScope by CoroutineScope(coroutineContext) {

    suspend fun loadModelAps(
        fetchOptions: FetchOptions
    ) = suspendCoroutine<Boolean> { cont ->
        val buildingApsCallback = BuildingApsHandler(ContinuationHandler(cont))

        repositoryFacade.fetchModelAps(
            fetchOptions,
            ForwardingHandler(repositoryFacade, buildingApsCallback)
        )
    }

    companion object {
        val TAG = ModelApsDataSource::class.java.simpleName
    }
}
