package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location

/**
 * Whether the running request lets a new session begin from a recent location; the last indoor
 * location the engine gave is kept for all sessions.
 */
class LocationCache {
    var enabled = false

    companion object {
        @JvmStatic
        @Volatile
        var lastLocation: Location? = null
    }
}
