package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.cartography.PoiCategory

/**
 * Every row is stored under RoomConstants.ACCOUNT_IDENTIFIER, and the icon URLs are unwrapped
 * through value.
 */
internal fun PoiCategory.toRoomPoiCategory(): RoomPoiCategory {
    return RoomPoiCategory(
        RoomConstants.ACCOUNT_IDENTIFIER,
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
