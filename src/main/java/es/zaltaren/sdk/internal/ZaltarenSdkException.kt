package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error

/**
 * Carries an SDK error through code that reports failures by throwing (coroutines).
 */
internal class ZaltarenSdkException(val error: Error) : Exception(error.message)
