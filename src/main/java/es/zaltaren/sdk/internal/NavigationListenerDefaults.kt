package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.directions.Route
import es.zaltaren.sdk.model.navigation.NavigationProgress
import es.zaltaren.sdk.navigation.NavigationListener

/**
 * What a NavigationListener does on the callbacks it leaves to the default: nothing.
 */
internal object NavigationListenerDefaults {

    fun onStart(listener: NavigationListener, route: Route) {}

    fun onProgress(listener: NavigationListener, progress: NavigationProgress) {}

    fun onCancellation(listener: NavigationListener) {}
}
