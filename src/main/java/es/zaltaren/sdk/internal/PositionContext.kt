package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.location.Location

class PositionContext(
    val location: Location
) {
    var building: Building? = null
    var position: RealtimePosition? = null
    /**
     * Starts empty, and the read-only List type allows no additions here.
     */
    val foundItems: List<RealtimeFoundItem> = ArrayList()
}
