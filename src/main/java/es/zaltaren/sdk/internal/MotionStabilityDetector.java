/*
 * Turns accelerometer samples into battery-saver enter and exit tasks and ignores every other
 * sensor callback. Each sample is queued onto the scheduler handler and added to a window that
 * closes once more than one second has passed since it began. Per-axis standard deviation then
 * makes a gain decay or grow, and the clamped gain is compared with two thresholds to post a task
 * on the callback handler. In this class, the samples list, window start and gain change only
 * inside runnables on the scheduler handler.
 */
package es.zaltaren.sdk.internal;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class MotionStabilityDetector implements MotionDetector, LocationSensors.SensorListener {

    public final LocationSensors sensorSource;
    public final Handler handler;
    public final Handler callbackHandler;
    public final List<SensorSample> samples = new ArrayList<>();
    public MotionDetector.Listener listener;
    /**
     * 0 means no window has started; the first sample processed sets it.
     */
    public long windowStartTime = 0;
    /**
     * Starts at 1.0 and is multiplied by 0.985 after a quiet window or by 1.3 after a moving one;
     * it is clamped only for the comparison, so the stored value can exceed 1.
     */
    public float gain = 1.0f;

    public MotionStabilityDetector(Handler scheduler,
                                   Handler callbackHandler,
                                   LocationSensors sensorSource) {
        this.sensorSource = sensorSource;
        this.handler = scheduler;
        this.callbackHandler = callbackHandler;
    }

    public static boolean hasListener(MotionStabilityDetector detector) {
        return detector.listener != null;
    }

    @Override
    public void onLocation(Location location) {}

    @Override
    public void onGyroscope(final GyroscopeData sample) {}

    @Override
    public void onMagneticField(final MagneticFieldData sample) {}

    @Override
    public void onOrientation(final OrientationData sample) {}

    @Override
    public void onAcceleration(final SensorSample sample) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Agregar la muestra a la lista
                samples.add(sample);

                // Obtener el tiempo actual
                if (windowStartTime == 0) {
                    windowStartTime = System.currentTimeMillis();
                }
                // A window closes on the first sample processed more than 1000 ms after its start,
                // and that closing sample is included in the statistics.
                long currentTime = System.currentTimeMillis();

                // Verificar si ha pasado 1 segundo desde el inicio de la ventana
                if (currentTime - windowStartTime > 1000) {
                    // Cálculo de la desviación estándar
                    ArrayList<Float> xValues = new ArrayList<>();
                    ArrayList<Float> yValues = new ArrayList<>();
                    ArrayList<Float> zValues = new ArrayList<>();

                    // Extraer los valores x, y, z de las muestras
                    for(int i = 0; i < samples.size(); i++) {
                        // values[0], [1] and [2] are read as x, y and z, so every sample needs at
                        // least three values.
                        xValues.add(samples.get(i).values[0]);
                        yValues.add(samples.get(i).values[1]);
                        zValues.add(samples.get(i).values[2]);
                    }

                    // Calcular la desviación estándar para cada eje
                    Float stdDevX = standardDeviation(xValues);
                    Float stdDevY = standardDeviation(yValues);
                    Float stdDevZ = standardDeviation(zValues);

                    // Si el dispositivo está quieto la ganancia baja; si se mueve, sube
                    if (stdDevX < 0.1f && stdDevY < 0.1f && stdDevZ < 0.1f) {
                        // Quiet means all three deviations are under 0.1; decay stops once gain is
                        // at or below 0.1, so gain bottoms out at about 0.0985.
                        if (MotionStabilityDetector.this.gain > 0.1) {
                            MotionStabilityDetector.this.gain *= 0.985f;
                        }
                    } else {
                        if (MotionStabilityDetector.this.gain < 1) {
                            // Gain grows only while below 1, so one step from 0.9 stores 1.17,
                            // above the clamp.
                            MotionStabilityDetector.this.gain *= 1.3f;
                        }
                    }


                    // Clamped to [0,1] for the threshold test only; the stored gain is unchanged.
                    Float value = Math.max(Float.valueOf(0), Math.min(Float.valueOf(1), MotionStabilityDetector.this.gain));

                    // Between 0.3 and 0.5 no task is posted; starting from 1.0, it takes 46 quiet
                    // windows (0.985^46 ≈ 0.499) to stop entering and 80 (0.985^80 ≈ 0.299) to
                    // start exiting, while from the floor 7 moving windows (0.0985 × 1.3^7 ≈ 0.62)
                    // reach entering again.
                    final float enterThreshold = 0.5f;
                    final float exitThreshold = 0.3f;

                    // A task is posted on every window whose value lies outside the band, not only
                    // when the value crosses a threshold.
                    if (value > enterThreshold) {
                        callbackHandler.post(new BatterySaverEnterTask(
                                MotionStabilityDetector.this
                                )
                        );
                    } else if (value < exitThreshold) {
                        callbackHandler.post(new BatterySaverExitTask(
                                MotionStabilityDetector.this
                                )
                        );
                    }

                    // Limpiar las muestras y reiniciar el tiempo de inicio de la ventana
                    samples.clear();


                    // The next window starts at this sample's processing time, not at the next
                    // sample's arrival.
                    windowStartTime = currentTime;
                }
            }
        });
    }

    @Override
    public void onAltimeter(AltimeterData sample) {}

    @Override
    public void onEnvironment(ArDataSample sample) {}

    @Override
    public void onAltitude(AltitudeData altitudeSample) {}

    @Override
    public void onBleScan(BleScanData bleScanResult) {}

    @Override
    public void onWifiScan(WifiScanData wifiScanSample) {}

    /**
     * Método para calcular la desviación estándar
     *
     * @param data List of values
     * @return Standard Deviation
     */
    public final Float standardDeviation(List<Float> data) {
        // Calcular la media
        float mean = 0f;
        for (float num : data) {
            mean += num;
        }
        mean = mean / data.size();

        // Calcular la desviación estándar
        float sum = 0f;
        for (float num : data) {
            sum += (float) Math.pow(num - mean, 2);
        }

        // Population deviation, dividing by n: x values 0 and 2 give mean 1 and sqrt((1+1)/2) = 1;
        // an empty list gives NaN from 0/0, which onAcceleration avoids by adding its sample
        // first.
        return (float) Math.sqrt(sum / data.size());
    }
}
