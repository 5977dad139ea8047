package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import kotlin.coroutines.Continuation

internal class ContinuationHandler<T>(private val continuation: Continuation<in T>) : Handler<T> {
    override fun onSuccess(result: T) {
        continuation.resumeWith(Result.success(result))
    }

    override fun onFailure(error: Error) {
        // Failures resume the coroutine by throwing a ZaltarenSdkException that wraps the SDK error.
        continuation.resumeWith(Result.failure(ZaltarenSdkException(error)))
    }
}
