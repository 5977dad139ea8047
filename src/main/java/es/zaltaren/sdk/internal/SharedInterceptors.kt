package es.zaltaren.sdk.internal

import okhttp3.logging.HttpLoggingInterceptor

/**
 * The one HTTP logger of the SDK's clients (the token client and the API client).
 */
object SharedInterceptors {
    @JvmField
    val logging = HttpLoggingInterceptor()
}
