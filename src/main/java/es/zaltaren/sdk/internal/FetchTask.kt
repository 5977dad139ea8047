package es.zaltaren.sdk.internal

/**
 * Reads the next batch of stored positions of the manager's account, newest first, and hands it
 * to the manager's upload; an empty batch ends the upload chain. With after 0 the batch starts at
 * the newest position, else just before after. Sessions are read newest first, one per batch.
 */
internal class FetchTask(private val manager: RealtimePositionUploader, private val after: Long) : Runnable {
    override fun run() {
        val db = manager.locationDb
        if (db == null) {
            synchronized(manager) { manager.inProgress = false }
            return
        }
        for (sessionId in db.getSessionIds().filterNotNull()) {
            val positions = if (after == 0L) db.getRealtimeBySession(manager.accountEmail, sessionId)
            else db.getRealtimeBySessionBefore(manager.accountEmail, sessionId, after)
            if (positions.isNotEmpty()) {
                manager.fetchAndStore(positions, sessionId)
                return
            }
        }
        manager.fetchAndStore(emptyList(), 0)
    }
}
