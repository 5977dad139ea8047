package es.zaltaren.sdk.internal

internal class BuildingApsInsertCoroutine(
    private val manager: BuildingApsDbManager,
    private val apList: List<ModelKey>
) {
    fun insert() {
        // Clearing first means the table holds only this list afterwards.
        manager.modelApsDao.clear()
        manager.modelApsDao.insert(apList)
        EventTracker.logEvent(
            "ModelAps table size: " + manager.modelApsDao.all.size,
            "time_measurement"
        )
    }
}
