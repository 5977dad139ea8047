/*
 * A coroutine scope that carries a ModelApDao alongside a context that defaults to
 * Dispatchers.Default.
 */
package es.zaltaren.sdk.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class ModelApsScope(
    val modelApsDao: ModelApDao,
    context: CoroutineContext = Dispatchers.Default
) : CoroutineScope {
    /**
     * CoroutineScope(context) adds a Job when the context has none, so coroutines launched in this
     * scope share one parent job.
     */
    override val coroutineContext = CoroutineScope(context).coroutineContext
}
