package es.zaltaren.sdk.internal.util

import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.location.BeaconFilter

/**
 * Reads the positioning settings that a building carries in its custom fields (set in the
 * dashboard): flags are "true"/"false", beacon filters a comma-separated list of UUIDs.
 */
internal object BuildingCustomFieldsUtils {
    const val POWER_PROXIMITY = "power_proximity"
    const val MOVABLE = "movable"
    const val WIFI_VIRTUAL_MAC_SUPPORT = "wifi_virtual_mac_support"
    const val BEACON_FILTERS = "beacon_filters"

    /** The building is located by proximity to powered beacons (its POIs are the beacons' spots). */
    @JvmStatic
    fun isPowerProximity(building: Building) = flag(building, POWER_PROXIMITY)

    /** The building moves (a ship, a train): its position comes from the user's outdoor location. */
    @JvmStatic
    fun isMovable(building: Building) = flag(building, MOVABLE)

    @JvmStatic
    fun isWifiVirtualMacSupportEnabled(building: Building) = flag(building, WIFI_VIRTUAL_MAC_SUPPORT)

    @JvmStatic
    fun getBeaconFiltersFromCustomFields(building: Building): List<BeaconFilter> =
        building.customFields[BEACON_FILTERS].orEmpty().split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { BeaconFilter.Builder().uuid(it).build() }

    private fun flag(building: Building, key: String) =
        building.customFields[key].equals("true", ignoreCase = true)
}
