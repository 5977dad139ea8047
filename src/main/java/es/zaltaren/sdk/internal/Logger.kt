package es.zaltaren.sdk.internal

/**
 * Receives the positioner's debug events. Callers write log(...) and clear(); implementations get
 * them as onMessage, onBuildingUploadRequested and onReset.
 */
internal interface Logger {
    fun onReset()
    fun onBuildingUploadRequested(requestId: Long, buildingIdentifierToUpload: String)
    fun onMessage(message: String)

    fun log(message: String) = onMessage(message)

    fun log(requestId: Long, buildingIdentifier: String) =
        onBuildingUploadRequested(requestId, buildingIdentifier)

    fun clear() = onReset()
}
