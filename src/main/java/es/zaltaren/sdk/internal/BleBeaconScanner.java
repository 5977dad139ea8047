/*
 * Ranges BLE beacons with the AltBeacon BeaconManager over one region, sorts each batch with
 * BeaconDistanceComparator, and hands it to the scan callback and the debug broadcaster through
 * the main-looper handler. The range notifier, the three runnables and the static helpers share
 * the scanning and emptyScanCount fields. If more than 30 empty batches arrive in a row while
 * scanning, and no headset or A2DP profile is connected, the notifier posts resetRunnable. That
 * runnable stops ranging, toggles the adapter and resumes ranging two seconds later. Every
 * runnable and helper dereferences bluetoothAdapter, so they rely on the constructor having found
 * an adapter.
 */
package es.zaltaren.sdk.internal;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.internal.debug.sensor.BleScansBroadcaster;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class BleBeaconScanner {

    public static final String TAG = "BleBeaconScanner";
    /**
     * The region has an id and null identifiers, so ranging reports every beacon the registered
     * parsers decode, whatever its UUID.
     */
    public static final Region region = new Region("region_id_1", null, null, null);
    public static final Identifier[] uuidRegions = new Identifier[]{
            Identifier.parse("f7826da6-4fa2-4e98-8024-bc5b71e0893e"),
            Identifier.parse("ebefd083-70a2-47c8-9837-e7b5634df524"),
            Identifier.parse("73697475-6d73-6974-756d-736974756d15"),
            Identifier.parse("65732e73-6974-756d-2e62-617474657279"),
    };
    public static final String[] uuids = new String[]{
            "ebefd083-70a2-47c8-9837-e7b5634df524",
            "65732e73-6974-756d-2e62-617474657279"
    };

    public interface ScanCallback {
        void onScan(BleScanData scanResult);
    }

    public interface ErrorCallback {
        void onError(String error);
    }

    public final Context context;
    public final BleScansBroadcaster broadcaster;

    /**
     * False only when the system returned no adapter; it is set once, in the constructor.
     */
    public boolean bluetoothSupported;

    public final BeaconManager beaconManager;
    public BluetoothAdapter bluetoothAdapter;
    public ScanCallback scanListener;

    /**
     * Becomes true after any non-empty batch, and empty batches are counted toward a reset only
     * while it is true; it is cleared when a reset fires and can also be written through
     * setScanning.
     */
    public boolean scanning = false;

    /**
     * All runnables and listener deliveries run on this main-looper handler, so their updates to
     * the shared fields happen in sequence.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts consecutive empty batches seen while scanning; it goes back to 0 on any non-empty
     * batch or when a reset fires.
     */
    public int emptyScanCount = 0;
    public boolean restarting = false;

    /**
     * Periodic power cycle: it turns the adapter off (except on special devices), asks
     * enableBluetooth to turn it on again, re-registers the notifier, restarts ranging and reposts
     * itself.
     */
    public final Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= 31 && androidx.core.content.ContextCompat.checkSelfPermission(SdkState.appContext, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                // Returning here also skips the postDelayed below, so the cycle stops until
                // something posts this runnable again.
                return;
            }
            if (bluetoothAdapter.isEnabled() && !ZaltarenUtils.isSpecialDevice()) {
                bluetoothAdapter.disable();
            }
            enableBluetooth(BleBeaconScanner.this);
            beaconManager.addRangeNotifier(beaconListener);
            beaconManager.startRangingBeacons(region);
            // 4 * 60 * 1000 = 240000 ms between cycles.
            handler.postDelayed(this, 4 * 60 * 1000);
        }
    };

    public final Runnable resetRunnable = new Runnable() {
        // Runs 2000 ms after the adapter toggle and registers the notifier and ranging again on
        // the same region.
        private void startRanging() {
                // Retorna a escuchar Beacons
                beaconManager.addRangeNotifier(beaconListener);
                // Retorna a escuchar por el mismo regions
                beaconManager.startRangingBeacons(region);
        }

        @Override
        public void run() {
            boolean needRequestBluetoothConnectPermission =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    androidx.core.content.ContextCompat.checkSelfPermission(SdkState.appContext, Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED;
            // The reset is skipped when BLUETOOTH_CONNECT is missing on API 31+, and also whenever
            // both the app target and the device are API 34 or higher, whatever permissions are
            // granted.
            boolean requestingPermission =
                    needRequestBluetoothConnectPermission
                    || (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
            // When the reset is skipped, ranging keeps running, but the notifier has already
            // cleared scanning, so empty batches are counted again only after the next non-empty
            // batch.
            if (requestingPermission){
                // Without the permission the sensors are not reset
            } else {
                EventTracker.logEvent("Resetting BLE sensors", "time_measurement");
                // Detener escucha de Beacons
                beaconManager.removeRangeNotifier(beaconListener);
                // Deja de analizar por regions
                beaconManager.stopRangingBeacons(region);

                // The adapter is disabled only if it is on and the device is not special;
                // enableBluetooth then asks to turn it back on.
                if (bluetoothAdapter.isEnabled() && !ZaltarenUtils.isSpecialDevice()) {
                    bluetoothAdapter.disable();
                }
                enableBluetooth(BleBeaconScanner.this);
                // Ranging resumes from the handler 2000 ms later instead of inline, so it starts
                // after the adapter toggle requested above.
                handler.postDelayed(this::startRanging, 2000);
            }
        }
    };

    /**
     * Once posted, it requests Bluetooth again every 5000 ms and reposts itself unconditionally,
     * so it runs until removed from the handler.
     */
    public final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            enableBluetooth(BleBeaconScanner.this);
            handler.postDelayed(scanRunnable, 5000);
        }
    };

    /**
     * True only when the adapter is on, the connect permission for this SDK level is granted
     * (BLUETOOTH_CONNECT on API 31+, BLUETOOTH below), and a headset or A2DP profile is
     * STATE_CONNECTED; short-circuiting means the profile states are read only with the permission
     * granted.
     */
    public static boolean hasConnectedProfile(BleBeaconScanner scanner) {
        return scanner.bluetoothAdapter.isEnabled() && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                androidx.core.content.ContextCompat.checkSelfPermission(scanner.context, android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED
                :  androidx.core.content.ContextCompat.checkSelfPermission(scanner.context, Manifest.permission.BLUETOOTH)
                        == PackageManager.PERMISSION_GRANTED)
                && (scanner.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || scanner.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
    }

    public final RangeNotifier beaconListener = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
            // Copies the batch, so sorting leaves the library's collection untouched and the list
            // can be used later in the posted runnable.
            final ArrayList<Beacon> sortedBeacons = new ArrayList<>(beacons);
            Collections.sort(sortedBeacons, new BeaconDistanceComparator());
            EventTracker.logEvent("Scanned BLEs: " + sortedBeacons.size(), "beacons");
            if (scanning) {
                if (beacons.isEmpty()) {
                    // Pre-increment means the 31st consecutive empty batch (31 > 30) triggers the
                    // reset, roughly 93 s at the 3 s foreground cycle; while a profile stays
                    // connected the count keeps growing, so the reset fires on the first empty
                    // batch after it disconnects.
                    if (++emptyScanCount > 30 && !hasConnectedProfile(BleBeaconScanner.this)) {
                        scanning = false;
                        emptyScanCount = 0;
                        handler.post(resetRunnable);
                    }
                } else {
                    emptyScanCount = 0;
                }
            }
            // Any non-empty batch turns on empty-batch counting, whatever scanning was before.
            if(!sortedBeacons.isEmpty()) {
                scanning = true;
            }
            // Overwrites the running-average RSSI with this batch's raw reading, after sorting.
            for (Beacon beacon : sortedBeacons){
                beacon.setRunningAverageRssi(beacon.getRssi());
            }
            // Listener and broadcaster get the same timestamp on the main-looper handler;
            // scanListener is read once into a local so a change between the null check and the
            // call cannot cause a null dereference.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long timestamp = System.currentTimeMillis();
                    ScanCallback sl = scanListener;
                    if (sl != null) {
                        sl.onScan(new BleScanData(timestamp, sortedBeacons));
                    }
                    if (broadcaster != null) {
                        broadcaster.send(timestamp, sortedBeacons);
                    }
                }
            });
        }
    };

    public BleBeaconScanner(Context context, BleScansBroadcaster broadcaster, ErrorCallback cb) {
        this.context = context;
        this.broadcaster = broadcaster;

        beaconManager = BeaconManager.getInstanceForApplication(context);

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Check if the device has Bluetooth hardware or not.
        if (bluetoothAdapter == null) {
            // Device does not have Bluetooth hardware.
            bluetoothSupported = false;
            // Returns before any parser or scan period is configured, so an unsupported scanner
            // never ranges.
            cb.onError("Bluetooth is not supported on this hardware platform");
            return;
        }

        bluetoothSupported = true;

        // iBeacon
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        // A 1500 ms scan then a 1500 ms pause, so in the foreground a ranging batch arrives about
        // every 3 s.
        beaconManager.setForegroundScanPeriod(1500);
        beaconManager.setForegroundBetweenScanPeriod(1500);
    }

    /**
     * Requests enabling only when the adapter is off; every adapter toggle in this class is
     * skipped on special devices.
     */
    public static void enableBluetooth(BleBeaconScanner scanner) {
        if (!scanner.bluetoothAdapter.isEnabled() && !ZaltarenUtils.isSpecialDevice()) {
            scanner.bluetoothAdapter.enable();
        }
    }

    /**
     * Returns the value passed in, so a caller can set and test in one expression; emptyScanCount
     * is left unchanged.
     */
    public static boolean setScanning(BleBeaconScanner scanner, boolean scanning) {
        scanner.scanning = scanning;
        return scanning;
    }

}
