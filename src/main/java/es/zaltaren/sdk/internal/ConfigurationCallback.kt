/*
 * Turns the result of a remote configuration fetch into one LocationRequest for the callback. On
 * success, the server values are mapped into a request, outdoor location options and a route
 * adjustment, which are then merged with the caller's local request. On failure, the same mapper
 * runs on an empty list, so the callback still gets exactly one result either way.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.utils.Handler

internal class ConfigurationCallback(
    private val callback: RemoteConfigDefaults.LocationRequestCallback,
    private val request: LocationRequest
) : Handler<List<RemoteConfigurationValue>> {
    override fun onSuccess(result: List<RemoteConfigurationValue>?) {
        val values = result as List<RemoteConfigurationValue>
        val requestFromServer = RemoteConfigDefaults.mapper.buildLocationRequest(values)
        val optionsFromServer = RemoteConfigDefaults.mapper.buildOutdoorLocationOptions(values)
        val adjustment = RemoteConfigDefaults.mapper.buildRouteAdjustment(values)
        // The caller's original request is passed last to mergeLocalConfig, so it is combined with
        // everything built from the server values.
        callback.onLocationRequestReady(
            RemoteConfigDefaults.mapper.mergeLocalConfig(
                requestFromServer,
                optionsFromServer,
                adjustment,
                request,
            )
        )
    }

    override fun onFailure(error: Error) {
        // On failure the defaults are built from an empty list of values
        val values = ArrayList<RemoteConfigurationValue>()
        callback.onLocationRequestReady(
            RemoteConfigDefaults.mapper.mergeLocalConfig(
                RemoteConfigDefaults.mapper.buildLocationRequest(values),
                RemoteConfigDefaults.mapper.buildOutdoorLocationOptions(values),
                RemoteConfigDefaults.mapper.buildRouteAdjustment(values),
                request,
            )
        )
    }
}
