/*
 * Collapses each run of consecutive CHANGE_FLOOR indications into one, and passes every other
 * indication through in order. Two neighbours join a run only when both are CHANGE_FLOOR and their
 * level changes do not point in opposite directions. The last indication of a run is kept and
 * rewritten in place: it gets the summed distance, the summed level change and the origin step of
 * the first indication in the run. The earlier indications of the run are dropped. An empty input
 * gives an empty list.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.directions.Indication;

import java.util.ArrayList;
import java.util.List;

public class ChangeFloorIndicationMerger implements IndicationMerger {

    @Override
    public List<Indication> mergeChangeFloorIndications(List<Indication> indications) {
        // Running totals for the open run; acum and levelAcum hold the distance and level change
        // of the dropped members so far.
        int acum = 0;
        int levelAcum = 0;
        // -1 means no run is open; otherwise it is the origin step of the run's first indication.
        int origin = -1;
        List<Indication> result = new ArrayList<>();
        // The index is advanced inside the body, so indication2 is always the neighbour after
        // indication1.
        for (int i = 0; i < indications.size(); ) {
            Indication indication1 = indications.get(i++);
            if (i < indications.size()) {
                Indication indication2 = indications.get(i);

                // Only a strictly positive next to a strictly negative level change breaks the
                // sense; a zero on either side still counts as the same sense.
                boolean levelAdvanceSameSense = !(indication1.getDistanceToNextLevel() > 0 && indication2.getDistanceToNextLevel() < 0 || indication1.getDistanceToNextLevel() < 0 && indication2.getDistanceToNextLevel() > 0);
                // indication1 joins the run and is not added to the result; only its totals carry
                // forward.
                if (indication1.getIndicationType() == Indication.Action.CHANGE_FLOOR && indication2.getIndicationType() == Indication.Action.CHANGE_FLOOR && levelAdvanceSameSense) {
                    acum += indication1.getDistance();
                    levelAcum += indication1.getDistanceToNextLevel();
                    if(origin == -1){
                        origin = indication1.getStepIdxOrigin();
                    }
                }else {
                    // indication1 closes the run, or stands alone when no run is open. Example:
                    // CHANGE_FLOOR indications with distances 5, 5 and 5 and level changes +1, +1
                    // and +1 end as the third one, with distance 15, level change +3 and the first
                    // one's origin.
                    if(indication1.getIndicationType() == Indication.Action.CHANGE_FLOOR) {
                        int acDistance = (int) (acum + indication1.getDistance());
                        levelAcum += indication1.getDistanceToNextLevel();
                        if(origin == -1){
                            origin = indication1.getStepIdxOrigin();
                        }
                        indication1.setDistance(acDistance);
                        indication1.setDistanceToNextLevel(levelAcum);
                        indication1.setStepIdxOrigin(origin);
                        // Reset so the next run starts fresh and takes its own origin.
                        origin = -1;

                        acum = 0;
                        levelAcum = 0;
                    }
                    result.add(indication1);
                }
            }else {
                // The final element has no neighbour, so it always closes any open run the same
                // way.
                if(indication1.getIndicationType() == Indication.Action.CHANGE_FLOOR) {
                    int acDistance = (int) (acum + indication1.getDistance());
                    levelAcum += indication1.getDistanceToNextLevel();
                    if(origin == -1){
                        origin = indication1.getStepIdxOrigin();
                    }
                    indication1.setDistance(acDistance);
                    indication1.setDistanceToNextLevel(levelAcum);
                    indication1.setStepIdxOrigin(origin);
                    origin = -1;

                    acum = 0;
                    levelAcum = 0;
                }
                result.add(indication1);
            }
        }
        return result;
    }
}
