/*
 * Uploads stored realtime positions to the server in batches on a repeating timer, and collects
 * the BLE scans it receives as a sensor listener. schedulePeriodic posts a task that reposts
 * itself every interval and calls scheduleFetch. scheduleFetch starts a chain of FetchTasks on the
 * executor only when uploads are enabled and no chain is running. fetchAndStore posts one batch.
 * On success it deletes those rows, marks them sent and schedules the next batch from the last
 * position's timestamp. An empty batch, a failure or a missing DAO ends the chain. Shared fields
 * are guarded by this object's monitor.
 */
package es.zaltaren.sdk.internal;

import android.location.Location;
import android.os.Handler;

import es.zaltaren.sdk.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class RealtimePositionUploader implements LocationSensors.SensorListener {
    public static final String TAG = "RealtimePositionUploader";
    public BuildingRepository repository;
    public int batchSize = 2;
    public List<Long> followedDeviceIds = new ArrayList<>();
    /**
     * new Handler() binds to the looper of the constructing thread, so construction must happen on
     * a thread that has a Looper.
     */
    public Handler handler = new Handler();
    public Runnable periodicTask;
    public long sessionTimestamp;
    public String accountEmail;
    public RealtimePositionDao locationDb;
    public List<BleScanData> bleScans = new ArrayList<>();
    public LocationRequest.RealtimeUpdateInterval updateInterval;
    public boolean enabled = true;
    /**
     * Set in scheduleFetch and cleared only when a chain ends, so at most one upload chain runs at
     * a time.
     */
    public boolean inProgress = false;
    public final Executor executor;

    public RealtimePositionUploader(BuildingRepository repository, Executor executor) {
        this.repository = repository;
        this.executor = executor;
    }

    /**
     * Only BLE scans are kept, and every other sensor callback is ignored.
     */
    @Override
    public void onLocation(final Location location) {}
    @Override
    public void onGyroscope(final GyroscopeData sample) {}
    @Override
    public void onMagneticField(final MagneticFieldData sample) {}
    @Override
    public void onOrientation(final OrientationData sample) {}
    @Override
    public void onWifiScan(final WifiScanData sample) {}
    @Override
    public void onAcceleration(final SensorSample sample) {}
    @Override
    public void onAltimeter(final AltimeterData sample) { }
    @Override
    public void onEnvironment(final ArDataSample sample) {}
    @Override
    public void onAltitude(final AltitudeData sample) {}
    @Override
    public synchronized void onBleScan(BleScanData bleScan) {
        // The newest scan is put at the front of the list.
        bleScans.add(0, bleScan);
    }

    public final synchronized void schedulePeriodic() {
        // Cancelling the previous task stops timers from stacking when the interval changes and
        // this method is called again.
        if(periodicTask != null) {
            handler.removeCallbacks(periodicTask);
        }
        // NEVER (interval 0) uploads nothing; posting it would repost the task without pause.
        if (updateInterval == LocationRequest.RealtimeUpdateInterval.NEVER) {
            return;
        }

        periodicTask = new Runnable() {
            @Override
            public void run() {
                // The task reposts itself before fetching and reads updateInterval on each run.
                handler.postDelayed(periodicTask, updateInterval.getInterval());

                scheduleFetch();
            }
        };

        handler.postDelayed(periodicTask, updateInterval.getInterval());
    }

    public final void scheduleFetch() {
        synchronized (this) {
            // A tick that comes while a chain is running is skipped, not queued.
            if (enabled && !inProgress) {
                inProgress = true;
                // The first batch is scheduled with 0, and later batches are scheduled with the
                // last sent position's timestamp.
                schedule(0l);
            }
        }
    }

    private void schedule(final long after) {
        synchronized (this) {
            FetchTask task = new FetchTask(this, after);
            executor.execute(task);
        }
    }

    public void fetchAndStore(final List<PositionState> positions, final long batchId) {
        synchronized (this) {
            // An empty batch ends the chain, so the next timer tick can start a new one.
            if (positions.isEmpty()) {
                inProgress = false;
                return;
            }
            es.zaltaren.sdk.utils.Handler<Object> positionHandler = new es.zaltaren.sdk.utils.Handler<Object>() {
                @Override
                public void onFailure(es.zaltaren.sdk.error.Error error) {
                    synchronized (RealtimePositionUploader.this) {
                        inProgress = false;
                    }
                }

                @Override
                public void onSuccess(Object result) {
                    // After a success, inProgress stays true while the database work and the next
                    // batch run on the executor.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (locationDb == null) {
                                synchronized (RealtimePositionUploader.this) {
                                    inProgress = false;
                                }
                                return;
                            }
                            List<RealtimePosition> toDelete = new ArrayList<>();
                            List<String> toSent = new ArrayList<>();
                            for (PositionState positionState : positions) {
                                toDelete.add(positionState.getRealtimePosition());
                                toSent.add(positionState.getRealtimePosition().getId());
                            }
                            locationDb.delete(toDelete);
                            locationDb.markSent(toSent);
                            // The next batch uses the timestamp of the batch's last element. For
                            // example, a batch whose last position has timestamp 20 calls
                            // schedule(20).
                            schedule(positions.get(positions.size() - 1).getRealtimePosition().getTimestamp());
                        }
                    });
                }
            };
            try {
                PostRequest request = new PostRequest(repository.getClient(), PoiCacheConfig.REALTIME_BATCH, null);
                InternalOptions options = SdkState.options;
                request.send(new PositionJsonSerializer(batchId, options.realtimeVolatileData()).toJson(positions),
                        new String[]{ZaltarenUtils.buildingQuery(positions)}, positionHandler);
            } catch (JSONException e) {
                // A serialization error is reported through the same handler, whose onFailure
                // clears inProgress.
                positionHandler.onFailure(ErrorFactory.fromException(e));
            }
        }
    }
}
