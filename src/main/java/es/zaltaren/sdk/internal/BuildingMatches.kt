/*
 * Pairs a building identifier with a count of matches for it.
 */
package es.zaltaren.sdk.internal

internal data class BuildingMatches(
        val buildingId: String,
        val matches: Int
)
