/*
 * Picks the building whose stored access points best match a scan. findBestLocationId splits the
 * scan's addresses and knownBssids into chunks, asks modelApsDao for match counts for every chunk
 * pair, sums the counts per building, and returns the top building when its total reaches minHits,
 * else null.
 */
package es.zaltaren.sdk.internal

internal open class ApScanMatcher(
    private val modelApsDao: ModelApDao,
    private val minHits: Int
) {

    /** Known BSSIDs to match the scans against */
    var knownBssids: List<String> = emptyList()

    open fun findBestLocationId(scanData: ScansData): String? {
        val bssids: List<Long> = scanData.macs.toSet().map { it.toLong() }
        if (bssids.isNotEmpty() && knownBssids.isNotEmpty()) {
            val knownBssidsSublists: List<List<String>> = knownBssids.chunked(PARAMETERS_PER_SELECT)
            // Each query gets at most 450 known BSSIDs plus enough scan values to stay within 990.
            // For example, 1000 known BSSIDs give chunks of 450, 450 and 100, so scan chunks hold
            // 540 values, and 600 scan addresses give 2 × 3 = 6 queries.
            val bssidSublists: List<List<Long>> = bssids.chunked(
                MAX_PARAMETERS - knownBssidsSublists.first().size
            )

            val rawMatches: MutableList<BuildingMatches> = mutableListOf()
            bssidSublists.forEach { bssidChunk ->
                knownBssidsSublists.forEach { knownBssidsChunk ->
                    val chunkMatches: List<BuildingMatches> =
                        modelApsDao.matchAps(knownBssidsChunk, bssidChunk, scanData.type)
                    rawMatches.addAll(chunkMatches)
                }
            }

            // Counts for one building from different chunk pairs are summed; on equal totals the
            // stable sort keeps the building seen first.
            val matchesPerBuilding = rawMatches.groupingBy { it.buildingId }.aggregate { _, acc: Int?, match, _ ->
                (acc ?: 0) + match.matches
            }
            val finalMatches = mutableListOf<BuildingMatches>()
            matchesPerBuilding.forEach { (buildingId: String, hits: Int) ->
                finalMatches.add(BuildingMatches(buildingId, hits))
            }

            val sortedMatches = finalMatches.sortedWith(compareByDescending<BuildingMatches> { it.matches })

            // A best total under minHits gives null, as do an empty scan or empty knownBssids.
            if (sortedMatches.isNotEmpty() && sortedMatches.first().matches >= minHits) {
                return sortedMatches.first().buildingId
            }
        }
        return null
    }

    companion object {
        /** Max parameters per query */
        const val MAX_PARAMETERS: Int = 990

        /** Max known BSSIDs per query */
        private const val PARAMETERS_PER_SELECT = 450
    }
}
