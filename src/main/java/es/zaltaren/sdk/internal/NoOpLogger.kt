/*
 * A logger whose reset, upload-request and message callbacks all do nothing.
 */
package es.zaltaren.sdk.internal

internal class NoOpLogger : Logger {
    override fun onReset() { }
    override fun onBuildingUploadRequested(requestId: Long, buildingIdentifierToUpload: String) { }
    override fun onMessage(message: String) { }
}
