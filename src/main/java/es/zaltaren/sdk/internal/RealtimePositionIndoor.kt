/*
 * Holds an indoor position: bearing in degrees, planar x/y, building and floor ids.
 */
package es.zaltaren.sdk.internal

data class RealtimePositionIndoor(var cartesianBearingDegrees: Double, var x: Double, var y: Double,
                                  var buildingId: String, var floorId: String)
