/*
 * Holds one point of interest of an account: its name, HTML info, categories, position and custom
 * fields.
 */
package es.zaltaren.sdk.internal

internal data class RoomPoi(
    val accountIdentifier: String,
    val poiIdentifier: String,
    val name: String,
    val infoHtml: String,
    val poiCategoryIdentifier: String,
    val poiCategoryIdentifiers: Collection<String>,
    val position: RoomPoint,
    val customFields: Map<String, String>

)
