/*
 * Manages a file cache in the app's internal storage, kept apart for each user of each dashboard.
 * initForUser must run before the building accessors. It hashes the dashboard URL and the user,
 * stores the hashes in RoomConstants, chooses the cache directory and builds the buildings and
 * images caches. The building accessors call checkInitialized and throw until then. Per-building
 * data lives under buildings/<id>/ inside that directory.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import java.io.File
import java.io.InputStream

internal open class CacheManager(private val context: Context) : ClearableCache {

    lateinit var cacheDir: File

    lateinit var buildingsCache: JsonFileCache
    lateinit var imagesCache: CacheBackend<InputStream>

    private var initialized = false

    /**
     * Throws IllegalStateException until initForUser has set the flag at its end.
     */
    fun checkInitialized() {
        if (!initialized) {
            throw IllegalStateException("Cache manager not initialized")
        }
    }

    /**
     * Wipes the whole per-user directory and recreates it empty, so later writes still find it. It
     * locks the same monitor as initForUser but does not check the flag, so cacheDir must already
     * be assigned.
     */
    @Synchronized
    override fun clear() {
        FileUtils.deleteRecursively(cacheDir)
        FileUtils.ensureDirectory(cacheDir)
    }

    fun clearBuilding(buildingId: String) {
        checkInitialized()

        // Removes buildings/<id>/ and everything under it, including that building's images.
        val buildingDir = FileUtils.getOrCreateChildDirectory(
                cacheDir, "buildings/" + buildingId + "/"
        )

        if (buildingDir.exists()) {
            FileUtils.deleteRecursively(buildingDir)
        }
    }

    /**
     * Builds a new FileCache over buildings/<id>/images on every call rather than reusing one.
     */
    fun getBuildingImages(buildingId: String): CacheBackend<InputStream> {
        checkInitialized()

        val directory = FileUtils.getOrCreateChildDirectory(
                cacheDir, "buildings/" + buildingId + "/images"
        )

        return FileCache(directory, FileStreamCache())
    }

    /**
     * Locks this instance for the whole setup, so clear cannot run halfway through.
     */
    fun initForUser(user: String) {
        synchronized(this) {
            val apiUrl = PoiCacheConfig.dashboardUrl()
            val apiUrlHash = DeviceUtils.makeSHA256Hash(apiUrl)
            RoomConstants.dashboardUrlHash = apiUrlHash
            val userHash = DeviceUtils.makeSHA256Hash(user)
            RoomConstants.userHash = userHash
            val directoryHash = DeviceUtils.makeSHA256Hash("$apiUrl/$user")
            RoomConstants.dashboardUserHash = directoryHash
            // Each user of each dashboard gets its own directory, named by the combined hash.
            cacheDir = FileUtils.getOrCreateChildDirectory(
                context.filesDir, ZaltarenUtils.cacheDirectoryPath() + "/" + directoryHash
            )

            // Removes the legacy cache directory when it holds hash-named entries
            val obsoleteCacheDir = File(String.format("%s/%s/%s", "situmsdk", "data", "cache"))
            // The path is relative, so File resolves it against the process working directory.
            // listFiles returns null when it is not a readable directory.
            val possibleObsoleteDirs = obsoleteCacheDir.listFiles()
            if (obsoleteCacheDir.exists() && possibleObsoleteDirs != null) {
                // Matches names of exactly 40 hex characters. A single match deletes the entire
                // legacy tree, not just that entry.
                val shaHashPattern = "^[a-fA-F0-9]{40}$".toRegex()
                for (dir in possibleObsoleteDirs) {
                    if (dir.name.matches(shaHashPattern)) {
                        FileUtils.deleteRecursively(obsoleteCacheDir)
                    }
                }
            }

            // Creates the per-user directory if it was missing or is not a directory.
            if (!cacheDir.isDirectory) {
                FileUtils.ensureDirectory(cacheDir)
            }

            buildingsCache = JsonFileCache(cacheDir, FileStreamCache())

            synchronized(this) {
                val dir = File(cacheDir, "images")
                imagesCache = FileCache(dir, FileStreamCache())
            }

            // Set last, so checkInitialized passes only once both caches are assigned.
            initialized = true
        }
    }
}
