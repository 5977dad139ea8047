package es.zaltaren.sdk.internal

/**
 * The database side of a cached request: what is stored, how a parsed response is stored, and how
 * it is dropped. Room requires these calls off the main thread.
 */
internal interface DataSyncTask {
    fun load(): DbResponse<*>

    fun save(parsedData: Any?)

    fun clear()
}
