package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

/**
 * A handler whose failures go on to handler; subclasses decide what a result does.
 */
internal abstract class HandlerAdapter<T>(private val handler: Handler<*>) : Handler<T> {
    override fun onFailure(error: Error) = handler.onFailure(error)
}
