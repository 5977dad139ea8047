package es.zaltaren.sdk.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

internal object EventTracker : CoroutineScope {

    // Only takes the lock; the event is not stored.
    @JvmStatic
    fun logEvent(event: String, eventType: String) = synchronized(this) {}

    /**
     * Coroutines launched in this scope run on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO
}
