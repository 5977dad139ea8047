/*
 * Maps POI categories between the domain model and the Room row type in both directions.
 * toRoomPoiCategory flattens one category. PoiCategoryMapper.toPoiCategories rebuilds domain
 * objects from stored rows through PoiCategory.Builder, setting icons only when the stored value
 * is present.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.I18nString
import es.zaltaren.sdk.model.URL
import es.zaltaren.sdk.model.cartography.PoiCategory

/**
 * Every row is stored under RoomConstants.accountIdentifier, and the icon URLs are unwrapped
 * through value.
 */
internal fun PoiCategory.toRoomPoiCategory(): RoomPoiCategory {
    return RoomPoiCategory(
        RoomConstants.accountIdentifier,
        identifier,
        code,
        name,
        unselectedIconUrl.value,
        selectedIconUrl.value,
        unselectedIconBase64,
        selectedIconBase64,
        isPublic,
        customFields
    )
}

internal class PoiCategoryMapper {

    companion object Mapper {
        /**
         * Returns a list in the same iteration order as categories; an empty input yields an empty
         * list.
         */
        fun toPoiCategories(categories: Collection<RoomPoiCategory>): Collection<PoiCategory> {
            val poiCategories: MutableList<PoiCategory> = ArrayList(
                categories.size
            )
            for (roomPoiCategory in categories) {
                // The stored name is wrapped back into an I18nString through its builder, while
                // identifier, code, visibility and custom fields are copied as they are.
                val builder = PoiCategory.Builder()
                    .identifier(roomPoiCategory.poiCategoryIdentifier)
                    .code(roomPoiCategory.code)
                    .name(
                        I18nString.Builder(
                            roomPoiCategory.name
                        ).build()
                    )
                    .isPublic(roomPoiCategory.isPublic)
                    .customFields(roomPoiCategory.customFields)
                val unselectedIconUrl = roomPoiCategory.unselectedIconUrl
                // Null icon fields are skipped, leaving whatever default the builder holds. Each
                // non-null URL string is wrapped back into URL, reversing the value unwrapping in
                // toRoomPoiCategory.
                if (unselectedIconUrl != null) {
                    builder.unselectedIcon(URL(unselectedIconUrl))
                }
                val selectedIconUrl = roomPoiCategory.selectedIconUrl
                if (selectedIconUrl != null) {
                    builder.selectedIcon(URL(selectedIconUrl))
                }
                val selectedIconBase64 = roomPoiCategory.selectedIconBase64
                if (selectedIconBase64 != null) {
                    builder.selectedIconBase64(selectedIconBase64)
                }
                val unselectedIconBase64 = roomPoiCategory.unselectedIconBase64
                if (unselectedIconBase64 != null) {
                    builder.unselectedIconBase64(unselectedIconBase64)
                }
                val poiCategory = builder.build()
                poiCategories.add(poiCategory)
            }
            return poiCategories
        }
    }
}
