/*
 * Extends the file cache manager with a list of further caches that are cleared along with it. It
 * also resolves building model directories through CacheDirectories.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import java.io.File

internal class CompositeCacheManager(context: Context) : CacheManager(context), CacheContext {

    var caches: List<ClearableCache> = emptyList<ClearableCache>().toMutableList()

    override fun clear() {
        synchronized(this) {
            FileUtils.deleteRecursively(cacheDir)
            FileUtils.ensureDirectory(cacheDir)
        }
        // Runs outside the lock, after the directory has been recreated. The registered caches are
        // cleared in list order.
        caches.forEach { cache -> cache.clear() }
    }

    override fun getOrCreateBuildingModelDirectory(buildingIdentifier: String): File =
        CacheDirectories(this).getBuildingModelDir(buildingIdentifier)
}
