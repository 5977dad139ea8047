package es.zaltaren.sdk.internal

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the SDK's headers to every request: User-Agent and X-SDK-VERSION, and Accept-Language
 * (the device's language) when the request has none.
 */
internal class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        for ((name, value) in ZaltarenUtils.sdkRequestHeaders()) {
            builder.header(name, value)
        }
        val language = LanguageProvider.getCurrentLanguage()
        if (language != null && chain.request().header("Accept-Language") == null) {
            builder.header("Accept-Language", language)
        }
        return chain.proceed(builder.build())
    }
}
