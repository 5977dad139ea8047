package es.zaltaren.sdk.internal

/**
 * Holds data about a point inside a room.
 * @property buildingIdentifier the identifier of the building where the point is located.
 * @property floorIdentifier the identifier of the floor where parsed point is located.
 * @property coordinate the geographic coordinate of the point.
 * @property cartesianCoordinate the coordinate expressed in Cartesian projection.
 */
internal data class RoomPoint(val buildingIdentifier: String,
                              val floorIdentifier: String,
                              val coordinate: GeoPosition,
                              val cartesianCoordinate: CartesianPosition)

internal data class GeoPosition(val latitude: Double, val longitude: Double)

internal data class CartesianPosition(val x: Double, val y: Double)
