/*
 * Holds the closest building's identifier and an snr value, immutably.
 */
package es.zaltaren.sdk.internal

internal data class RealtimePositionOutdoor (val closestBuildingId: String, val snr: Float)
