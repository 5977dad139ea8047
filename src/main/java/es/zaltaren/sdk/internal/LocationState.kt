package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location
import org.altbeacon.beacon.Identifier

/**
 * What the running indoor request keeps: the beacon identifiers the BLE scanner filters by
 * (Features.customLayouts, which LocationSensorService hands the scanner) and its locations.
 */
internal class LocationState {
    var beaconFilters: List<Identifier>
        get() = Features.customLayouts
        set(value) {
            Features.customLayouts = value
        }
    var locationHistory: MutableList<Location> = ArrayList()
}
