/*
 * Clears the cached rows, indoor POIs and categories from the shared SDK database.
 */
package es.zaltaren.sdk.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DatabaseCache : CoroutineScope, ClearableCache {
    private val scope = CoroutineScope(Dispatchers.IO)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun clear() {
        // Returns before the deletes run. They run on the IO dispatcher, so the caller cannot
        // observe when they finish.
        launch {
            SdkState.database.cacheDao().deleteAll()
            SdkState.database.indoorPoiDao().deleteAll()
            SdkState.database.indoorPoiDao().deleteCategories()
        }
    }
}
