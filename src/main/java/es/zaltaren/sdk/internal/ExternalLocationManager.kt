/*
 * Holds one process-wide manager, created lazily, that keeps the last external location and a
 * synchronized list of listeners implementing the nested callback interface.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.ExternalLocation
import java.util.ArrayList
import java.util.Collections

class ExternalLocationManager {

  var lastLocation: ExternalLocation? = null
  val listeners = Collections.synchronizedList(ArrayList<ExternalLocationListener>())

  @Synchronized
  fun clearListeners() {
    listeners.clear()
  }

  interface ExternalLocationListener {
    fun onExternalLocation(externalLocation: ExternalLocation)
  }

  companion object {
    @JvmField
    var instance: ExternalLocationManager? = null

    /**
     * Synchronized on the companion object, so two threads calling this at once still create only
     * one manager.
     */
    @JvmStatic
    @Synchronized
    fun getInstance(): ExternalLocationManager {
      if (instance == null) {
        instance = ExternalLocationManager()
      }
      return instance!!
    }
  }
}
