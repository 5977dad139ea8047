package es.zaltaren.sdk.internal

/**
 * Realtime positions (`realtime`) and the items found at each (`realtime_found_items`), kept until
 * they are uploaded.
 */
internal interface RealtimePositionDao {
    fun getSessionIds(): List<Long?>
    fun getRealtimeBySession(userEmail: String?, sessionId: Long): List<PositionState>
    fun getRealtimeBySessionBefore(userEmail: String?, sessionId: Long, timestamp: Long): List<PositionState>
    fun insertPositions(vararg positions: RealtimePosition)
    fun insertFoundItems(list: List<RealtimeFoundItem>)
    fun delete(positions: List<RealtimePosition>)
    fun markSent(positionIds: List<String>)
}
