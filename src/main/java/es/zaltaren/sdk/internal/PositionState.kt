/*
 * Mutable holder for a realtime position and an optional list of found items. The position must be
 * set before it is read.
 */
package es.zaltaren.sdk.internal

internal class PositionState {
    lateinit var realtimePosition: RealtimePosition
    var foundItems: List<RealtimeFoundItem>? = null
}
