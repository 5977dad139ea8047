/*
 * Holds one point-of-interest category of an account: its code, name, optional icons as URLs or
 * Base64 text, visibility and custom fields.
 */
package es.zaltaren.sdk.internal

internal data class RoomPoiCategory(
    val accountIdentifier: String,
    val poiCategoryIdentifier: String,
    val code: String,
    val name: String,
    val unselectedIconUrl: String?,
    val selectedIconUrl: String?,
    val unselectedIconBase64: String?,
    val selectedIconBase64: String?,
    val isPublic: Boolean,
    val customFields: Map<String, String>
)
