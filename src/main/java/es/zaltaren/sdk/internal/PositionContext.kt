package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.location.Location

class PositionContext(
    val location: Location
) {
    var building: Building? = null
    internal var position: RealtimePosition? = null
    /**
     * The items found at the position: rebuilt by RealtimePositionNotifier for each device.
     */
    internal val foundItems: MutableList<RealtimeFoundItem> = ArrayList()
}
