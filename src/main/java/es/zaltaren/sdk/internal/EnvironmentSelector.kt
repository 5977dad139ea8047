package es.zaltaren.sdk.internal

/**
 * Chooses where global positioning takes the user to be: indoors or outdoors.
 */
internal abstract class EnvironmentSelector {
    enum class PositioningMode {
        INDOOR,
        OUTDOOR
    }

    var environment = PositioningMode.OUTDOOR
}

/**
 * The open-sky detector: the probability of being outdoors follows each average GNSS SNR reading
 * (above the threshold reads outdoors) through config's confusion matrix. At or above
 * minOutdoorProbability the environment is OUTDOOR, at or below maxIndoorProbability INDOOR, and in
 * between it stays as it was.
 */
internal class OpenSkyDetector : EnvironmentSelector() {
    /**
     * The detector's thresholds; a detected building's model brings its own.
     */
    lateinit var config: OutdoorPositionConfig

    /**
     * The request's outdoor settings, refreshed on each detection pass in a building.
     */
    lateinit var outdoorConfig: OutdoorPositionConfig
    var outdoorInterval = 0

    /**
     * The last average SNR (dB-Hz) read; realtime uploads of outdoor locations carry it.
     */
    var lastAverageSnr = 0f
    private var outdoorProbability = 1f

    fun update(averageSnr: Float, snrThreshold: Float): PositioningMode {
        lastAverageSnr = averageSnr
        val read = if (averageSnr >= snrThreshold) 1 else 0
        val outdoor = config.confusionMatrix[1][read] * outdoorProbability
        val indoor = config.confusionMatrix[0][read] * (1 - outdoorProbability)
        if (outdoor + indoor > 0) {
            // Kept off 0 and 1, from which no reading could bring it back.
            outdoorProbability = (outdoor / (outdoor + indoor)).coerceIn(0.01f, 0.99f)
        }
        if (outdoorProbability >= config.minOutdoorProbability) {
            environment = PositioningMode.OUTDOOR
        } else if (outdoorProbability <= config.maxIndoorProbability) {
            environment = PositioningMode.INDOOR
        }
        return environment
    }
}
