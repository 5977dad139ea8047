package es.zaltaren.sdk.internal

/**
 * Runs the open-sky detector on the positioner's latest GNSS SNR and sets its preferred
 * environment, then reposts itself every detectionIntervalMs until the positioner stops. Without an
 * SNR threshold in the request the environment is left as it is.
 */
internal open class PeriodicComputeTask(private val positioner: ZaltarenPositioner) : Runnable {
    override fun run() {
        val threshold = positioner.locationRequest.outdoorLocationOptions.averageSnrThreshold
        if (threshold != null) {
            positioner.preferredEnvironment = (positioner.detectionState as OpenSkyDetector)
                .update(positioner.outdoorProvider.averageSnr, threshold)
        }
        positioner.computeHandler?.postDelayed(this, positioner.detectionIntervalMs.toLong())
    }
}

/**
 * The compute task of a request without compute interval; the positioner runs it every second.
 */
internal class ImmediateComputeTask(positioner: ZaltarenPositioner) : PeriodicComputeTask(positioner)
