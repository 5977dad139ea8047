/*
 * Picks, from a list of buildings set from outside, the one closest to a device location, where
 * distance comes from ZaltarenUtils.distanceToBuilding.
 */
package es.zaltaren.sdk.internal;

import android.location.Location;

import es.zaltaren.sdk.model.cartography.Building;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class NearestBuildingFinder {

    public List<? extends Building> candidates = CollectionsKt.emptyList();

    public static final int compareDistance(final Location where, final Building left,
                                       final Building right) {
        // Orders by ascending distance; for distances 12.5 and 40 the result is negative, so left
        // sorts first.
        return Float.compare(ZaltarenUtils.distanceToBuilding(left, where), ZaltarenUtils.distanceToBuilding(right, where));
    }

    public final Building findNearest(final Location where) {
        // With no candidates there is no nearest building, so null is returned.
        if (candidates.isEmpty()) {
            return null;
        }

        // Sorts a copy, leaving the order of candidates unchanged.
        List<Building> sorted = new ArrayList<>(candidates);
        CollectionsKt.sortWith(sorted, new Comparator<Building>() {
            @Override
            public int compare(final Building left, final Building right) {
                return compareDistance(where, left, right);
            }
        });

        // After sorting, index 0 is the closest; the sort is stable, so on equal distances the
        // building earlier in candidates wins.
        return sorted.get(0);
    }
}
