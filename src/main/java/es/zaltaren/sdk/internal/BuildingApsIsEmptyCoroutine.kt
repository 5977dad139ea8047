/*
 * Checks whether buildingApsDao().getAll() returns no rows and passes that result to the callback
 * on the calling thread.
 */
package es.zaltaren.sdk.internal

internal class BuildingApsIsEmptyCoroutine(private val callback: (Boolean) -> Unit) {
    fun run() {
        val isEmpty = SdkState.database.buildingApsDao().getAll().isEmpty()
        callback(isEmpty)
    }
}
