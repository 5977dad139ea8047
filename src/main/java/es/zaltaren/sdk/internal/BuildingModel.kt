package es.zaltaren.sdk.internal

/**
 * A building's path graph: the text of its paths.json, as the router loads it.
 */
internal class BuildingModel @JvmOverloads constructor(val identifier: String, val graph: String = "")
