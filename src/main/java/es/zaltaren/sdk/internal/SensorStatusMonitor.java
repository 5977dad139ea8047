/*
 * Reports sensor and provider status as messages. Each send wraps a Status in a message stamped
 * with the current time, the device ID and the session start, and hands it to the sink, which must
 * be a StatusMessageSender. As the ProviderMonitor listener, it turns provider changes into
 * ACTIVE_LOCATION_PROVIDER feature values. stop() tears down that monitor's timer, broadcast
 * receiver and phone-state listener.
 */
package es.zaltaren.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.v1.messages.Messages;

import java.util.Timer;

public class SensorStatusMonitor implements ProviderMonitor.Listener {

    public interface StatusListener {}
    public final MessageSink sink;
    public ProviderMonitor monitor;
    public boolean active;
    /**
     * Sent with every message as the session timestamp; stop() resets it to 0, and no other code
     * in this class assigns it.
     */
    public long sessionStart;
    /**
     * The phone-in-hand value last sent.
     */
    public boolean currentStatus;

    public StatusListener statusListener;


    public SensorStatusMonitor(Context context, MessageSink sink){
        this.sink = sink;
        monitor = new ProviderMonitor(context,this);
    }

    public void stop(){
        sessionStart = 0;
        ProviderMonitor monitor = this.monitor;
        // Teardown runs only while the monitor is marked started and ends by clearing that flag,
        // so a second stop() only resets sessionStart.
        if (monitor.started) {
            Timer timer = monitor.timer;
            if (timer != null) {
                timer.cancel();
            }
            synchronized (monitor) {
                BroadcastReceiver receiver = monitor.receiver;
                if (receiver != null) {
                    monitor.context.unregisterReceiver(receiver);
                }
                monitor.receiver = null;
            }
            synchronized (monitor) {
                // LISTEN_NONE detaches the listener from TelephonyManager before the reference is
                // dropped.
                if (monitor.phoneStateListener != null) {
                    ((TelephonyManager) monitor.context.getSystemService(Context.TELEPHONY_SERVICE))
                            .listen(monitor.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    monitor.phoneStateListener = null;
                }
            }
            monitor.started = false;
        }
    }


    @Override
    public void onProviderChanged(LocationAccuracy accuracy) {
            // The value is ANDROID_ followed by the accuracy's enum constant name.
            sendFeatureValue(Messages.Feature.Features.ACTIVE_LOCATION_PROVIDER,"ANDROID_"+accuracy.name());
    }

    public final void sendFeature(Messages.Feature.Builder feature) {
        this.sendStatus(Messages.Status.newBuilder().setFeature(feature));
    }

    public final void sendFeatureValue(Messages.Feature.Features feature, String value) {
        Messages.Feature.Builder msg = Messages.Feature.newBuilder()
                .setFeature(feature)
                .setSValue(value);
        this.sendStatus(Messages.Status.newBuilder().setFeature(msg));
    }

    public final void sendFeatureActive(Messages.Feature.Features feature, boolean active) {
        this.sendFeature(
                Messages.Feature.newBuilder()
                        .setFeature(feature)
                        .setActive(active)
        );
    }

    /**
     * Because of this cast, a sink of any other MessageSink type throws ClassCastException.
     */
    public final void sendStatus(Messages.Status.Builder status) {
        Messages.ZaltarenMessage message = Messages.ZaltarenMessage.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setMac(ZaltarenSdk.getDeviceID())
                .setStatus(status)
                .setTimestampSession(sessionStart)
                .build();
        ((StatusMessageSender) sink).send(message);

    }

    public void setBleEnabled(boolean bleEnabled) {
        sendFeatureActive(Messages.Feature.Features.BLE_SENSOR_ENABLED, bleEnabled);
        // Only a disable goes further, and only when a listener exists whose options use BLE;
        // statusListener must then be an OptionsStatusListener.
        if (!bleEnabled && !(statusListener == null) && ((OptionsStatusListener) statusListener).options.useBle()){
            // Error 8013 is raised when WiFi and GPS are both off and either
            // autoEnableBleDuringPositioning is false or the device is special; otherwise only
            // BLE_SENSOR_DISABLED_BY_USER is notified.
            if (!((OptionsStatusListener) statusListener).options.useWifi() && !((OptionsStatusListener) statusListener).options.useGps() && !(((OptionsStatusListener) statusListener).options.autoEnableBleDuringPositioning() && !ZaltarenUtils.isSpecialDevice())){
                LocationStatusNotifier.notifyError(ZaltarenUtils.createError(8013,"Bluetooth must be enabled to scan BLE"));
            }else{
                LocationStatusNotifier.notifyStatus(LocationStatus.BLE_SENSOR_DISABLED_BY_USER);
            }
        }
    }

}
