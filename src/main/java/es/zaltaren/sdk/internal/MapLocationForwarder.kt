package es.zaltaren.sdk.internal

import android.view.View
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
    val listener = object : LocationListener {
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
    }
    ZaltarenSdk.locationManager().addLocationListener(listener)
    // The listener leaves the location manager while the map view is off its window, as when its
    // screen is closed, and comes back when the view is shown again.
    mapViewControllerImpl.mapView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) = ZaltarenSdk.locationManager().addLocationListener(listener)
      override fun onViewDetachedFromWindow(v: View) = ZaltarenSdk.locationManager().removeLocationListener(listener)
    })
  }
}
