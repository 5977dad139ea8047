package es.zaltaren.sdk.internal

import java.io.File

/**
 * The SDK's cache as the rest of the SDK sees it.
 */
internal interface CacheContext {
    fun getOrCreateBuildingModelDirectory(buildingIdentifier: String): File
}
