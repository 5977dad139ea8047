package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.location.Location;

public class LocationFilters {

    public interface LocationFilter {

        /**
         * Update the filters with the given location.
         */
        void update(Location location);

        /**
         * Check if the filters open or not. If this returns true, accept the location.
         */
        boolean isOpen();
    }

    /**
     * A shared instance; RouteProgressTracker compares filters against it by reference.
     */
    public static final LocationFilter PASS_THROUGH = new PassThroughFilter();

    public static class PassThroughFilter implements  LocationFilter {

        @Override
        public void update(Location location) {

        }

        @Override
        public boolean isOpen() {
            return true;
        }
    }

    /**
     * Accepts locations on fromFloor or toFloor. A location on any other floor is rejected until
     * that same floor has persisted for more than timeoutMillis.
     */
    public static class FloorLockFilter implements LocationFilter {

        public final String fromFloor;
        public final String toFloor;
        public final int timeoutMillis;

        public boolean matchesFloor;
        public long wrongFloorSince;
        public String lastFloor;

        public FloorLockFilter(String fromFloor, String toFloor, int timeoutMillis) {
            this.fromFloor = fromFloor;
            this.toFloor = toFloor;
            this.timeoutMillis = timeoutMillis;
            // lastFloor starts at fromFloor, so the first wrong floor starts the timer.
            this.lastFloor = fromFloor;
        }

        @Override
        public void update(Location location) {
            long locationTime = location.getTime();
            // Once opened by a wrong floor that persisted, the filter stops updating when
            // locationTime minus wrongFloorSince exceeds timeoutMillis, and it stays open.
            if (matchesFloor && wrongFloorSince != 0 && locationTime - wrongFloorSince > timeoutMillis) {
                // Idle filter. Make the timer do its work
                return;
            }
            String locationFloorId = location.getFloorIdentifier();
            boolean matchesStartFloor = locationFloorId.equals(fromFloor);
            boolean matchesEndFloor = locationFloorId.equals(toFloor);
            if (matchesStartFloor || matchesEndFloor) {
                matchesFloor = true;
                wrongFloorSince = 0;
            } else {
                // The timer restarts whenever the location moves to a different wrong floor. For
                // example, with a timeout of 3000, a wrong floor first seen at 10000 opens only
                // for a location after 13000 on that floor.
                if (wrongFloorSince == 0 || !locationFloorId.equals(lastFloor)) {
                    wrongFloorSince = locationTime;
                }
                matchesFloor = (locationTime - wrongFloorSince) > timeoutMillis;
            }
            lastFloor = locationFloorId;
        }

        @Override
        public boolean isOpen() {
            return matchesFloor;
        }
    }



}
