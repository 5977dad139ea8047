package es.zaltaren.sdk.internal

import es.zaltaren.sdk.location.LocationRequest

/**
 * The running request, for SensorStatusMonitor to judge a sensor change by.
 */
class OptionsStatusListener(@JvmField val options: LocationRequest) : SensorStatusMonitor.StatusListener
