package es.zaltaren.sdk.internal;

import org.altbeacon.beacon.Beacon;

import java.util.Comparator;

/**
 * Orders beacons from the nearest to the farthest.
 */
public class BeaconDistanceComparator implements Comparator<Beacon> {
    @Override
    public int compare(Beacon left, Beacon right) {
        return Double.compare(left.getDistance(), right.getDistance());
    }
}
