/*
 * Holds the cache directories it is built with and a log tag named after the class.
 */
package es.zaltaren.sdk.internal

internal class ModelApsReader(
    private val diskRepository: CacheDirectories
) {
    companion object {
        private val TAG: String = ModelApsReader::class.java.simpleName
    }
}
