package es.zaltaren.sdk.internal

suspend fun ModelApsScope.insertBuildingAps(buildingAPs: BuildingAps) {
    // Delete before insert so the building's access point set is replaced, not added to on each
    // call.
    modelApsDao.deleteByBuildingId(buildingAPs.buildingId.toString())
    // BLE keys go in before WiFi keys, each tagged with its type.
    val modelAps = mutableListOf<ModelKey>()
    val bleList = buildingAPs.bleList.map { ble ->
        ModelKey(buildingAPs.buildingId.toString(), "ble", ble.identifier)
    }
    modelAps.addAll(bleList)
    val wifiList = buildingAPs.wifiList.map { wifi ->
        ModelKey(buildingAPs.buildingId.toString(), "wifi", wifi.identifier)
    }
    modelAps.addAll(wifiList)
    EventTracker.logEvent("Inserting aps for building ${buildingAPs.buildingId} - ${modelAps.size}", "time_measurement")

    modelApsDao.insert(modelAps)

    // Loads the whole table just to log its row count.
    EventTracker.logEvent("ModelAps table size: ${modelApsDao.getAll().size}", "time_measurement")
}
