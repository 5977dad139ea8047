package es.zaltaren.sdk.internal

import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationListener
import es.zaltaren.sdk.location.LocationStatus
import es.zaltaren.sdk.model.location.Location
import org.json.JSONObject

/**
 * Pushes every SDK location, status and error to the web map.
 */
internal class MapLocationForwarder(val mapViewControllerImpl: WebMapViewController) {
  fun registerLocationListener() {
    // Each call adds a new listener, so calling it twice sends every update twice.
    ZaltarenSdk.locationManager().addLocationListener(object : LocationListener {
      override fun onLocationChanged(location: Location) {
        // Locations are sent as JSON under "location.update".
        mapViewControllerImpl.messageSender
          .postMessage("location.update", JSONObject(location.toMap()).toString())
      }

      override fun onStatusChanged(status: LocationStatus) {
        mapViewControllerImpl.sendLocationStatus(status)
      }

      override fun onError(error: Error) {
        mapViewControllerImpl.sendErrorStatus(error)
      }
    })
  }
}
