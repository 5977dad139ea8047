/*
 * Writes apList into the modelApsDao table reached through scope, then logs the resulting row
 * count as a time_measurement event; the two methods differ only in how much of the table they
 * clear first.
 */
package es.zaltaren.sdk.internal

internal class BuildingApsInsertCoroutine(
    private val scope: ModelApsScope,
    private val apList: List<ModelKey>
) {
    /**
     * Every row is deleted before inserting, so buildings that are missing from apList lose their
     * rows.
     */
    fun insert() {
        scope.modelApsDao.deleteAll()
        scope.modelApsDao.insert(apList)
        EventTracker.logEvent(
            "ModelAps table size: " + scope.modelApsDao.getAll().size,
            "time_measurement"
        )
    }

    /**
     * Replaces the rows of each building in the list, leaving the other buildings' rows.
     */
    fun insertBuildingAps() {
        for ((buildingId, modelAps) in apList.groupBy { it.buildingId }) {
            scope.modelApsDao.deleteByBuildingId(buildingId)
            EventTracker.logEvent("Inserting aps for building $buildingId - ${modelAps.size}", "time_measurement")
            scope.modelApsDao.insert(modelAps)
        }
        EventTracker.logEvent("ModelAps table size: ${scope.modelApsDao.getAll().size}", "time_measurement")
    }
}
