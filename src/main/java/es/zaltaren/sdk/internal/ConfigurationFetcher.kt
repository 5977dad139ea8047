/*
 * Fetches remote configuration key-value pairs for the current email account. A per-account cache
 * serves as the offline fallback and also supplies the If-Modified-Since header. Each fetch runs
 * on a coroutine in the injected context: it reads the cache and answers from it when offline.
 * Otherwise it sends one HTTP GET and resolves the handler from the response, from the error
 * callback or from the cache. A parse without JSONException is written back through
 * saveConfiguration, which stores a new date stamp for the account with the values; that stamp is
 * sent as the header of the next request that has cached values.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import es.zaltaren.sdk.ZaltarenSdk
import es.zaltaren.sdk.utils.Handler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import org.json.JSONException
import org.json.JSONObject

internal class ConfigurationFetcher(
    private val httpClient: HttpClientWrapper,
    private val url: PoiCacheConfig.Endpoint,
    private val streamReaderStrategy: StreamParser<String>,
    private val logTag: String,
    coroutineContext: CoroutineContext
) : CoroutineScope, FetchRequest<List<RemoteConfigurationValue>> {

    companion object {
        const val TAG = "ConfigurationFetcher"
    }

    private val configurationStore: ConfigurationStore = SdkState.configurationStore()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
    /**
     * Built from the constructor's context parameter, which shadows the overriding property inside
     * initializers; the coroutineContext getter reads back through this scope, so launch runs in
     * the injected context.
     */
    private val scope = CoroutineScope(coroutineContext)

    override fun fetch(
        context: Context,
        pathParams: Array<String>?,
        queryParams: QueryParams,
        options: FetchOptions?,
        handler: Handler<List<RemoteConfigurationValue>>?
    ) {
        // Without a handler no result can be delivered, so the method returns before logging or
        // launching anything.
        handler ?: return
        EventTracker.logEvent("Start $logTag", "time_measurement")
        launch {
            // The account is read once here. The cache lookup, the organization id stamped on
            // parsed values and the saved key all use this same value, even if the account changes
            // while the request is in flight.
            val currentAccount = ZaltarenSdk.configuration().currentEmailAccount()
            val cachedConfiguration =
                currentAccount?.let { configurationStore.getConfiguration(it) }
            // True only when a cached configuration exists and its value list is non-empty; every
            // fallback to cache below depends on this flag.
            val cachedValues = cachedConfiguration?.values?.isNullOrEmpty() == false
            if (!DeviceUtils.isConnected(context)) {
                if (cachedValues && cachedConfiguration?.values != null) {
                    EventTracker.logEvent("$logTag - getting from cache; no internet", "fetch_info")
                    handler.onSuccess(cachedConfiguration.values)
                } else {
                    handler.onFailure(ErrorFactory.noInternetError())
                }
                return@launch
            }
            EventTracker.logEvent("$logTag - getting from server", "fetch_info")
            // Build the url with path params or the default one if no params are received
            val requestUrl = pathParams?.let {
                url.buildUrl(*it)
            } ?: url.buildUrl("")
            // Build the request with headers and query params
            val headers = mutableMapOf<String, String>()
            // The header is sent only when there are cached values, so a response with an empty
            // body can be answered from that cache.
            if (cachedValues && cachedConfiguration != null) {
                val ims = cachedConfiguration.remoteConfiguration.date
                if (ims != null) {
                    headers["If-Modified-Since"] = ims
                }
            }
            httpClient.getWithHeaders(requestUrl, headers, queryParams,
                object : ApiResponse.ApiResultListener {
                    override fun onFailure(error: es.zaltaren.sdk.error.Error) {
                        // cachedValues is true only when cachedConfiguration is non-null, which is
                        // what the non-null assertion relies on; with no cache the server error is
                        // passed on unchanged.
                        if (cachedValues) handler.onSuccess(cachedConfiguration!!.values)
                        else handler.onFailure(error)
                    }

                    override fun onSuccess(result: Any?) {
                        // The cast throws if the client delivers anything other than a String.
                        val body = result as String
                        // An empty body with cached values returns the cache without parsing or
                        // saving; an empty body without cache goes on to the account check and
                        // parsing.
                        if (body.isEmpty() && cachedValues) {
                            handler.onSuccess(cachedConfiguration!!.values)
                            return
                        }
                        // Values are stamped with the account that was current when the request
                        // started. With no account, the response is rejected.
                        val organizationId =
                            currentAccount ?: run {
                                handler.onFailure(
                                    ZaltarenUtils.internalError("Unable to get organizationId")
                                )
                                return
                            }
                        val stream: InputStream = ByteArrayInputStream(
                            body.toByteArray(
                                Charsets.UTF_8
                            )
                        )
                        try {
                            val jsonString = streamReaderStrategy.parse(stream)
                            EventTracker.logEvent("Finish $logTag", "time_measurement")
                            val parsedConfiguration = mutableListOf<RemoteConfigurationValue>()
                            if (jsonString != null && jsonString.isNotEmpty()) {
                                val json = JSONObject(jsonString)
                                val keys = json.keys()
                                while (keys.hasNext()) {
                                    val key = keys.next()
                                    val value = json.getString(key)
                                    // Blank values and the literal text "null" are skipped, so
                                    // {"a":"x","b":"","c":"null"} yields only the pair for a.
                                    if (value != null && !value.isBlank()
                                        && value != "null"
                                    ) {
                                        parsedConfiguration.add(
                                            RemoteConfigurationValue(
                                                key, json.getString(
                                                    key
                                                ), organizationId
                                            )
                                        )
                                    }
                                }
                            }
                            // Saving happens before the handler is called, and only when no
                            // JSONException was thrown; a failed parse leaves the cache and its
                            // date stamp untouched. An empty list is still saved and delivered.
                            saveConfiguration(parsedConfiguration, organizationId)
                            handler.onSuccess(parsedConfiguration)
                        } catch (e: JSONException) {
                            EventTracker.logEvent("Error $logTag", "time_measurement")
                            handler.onFailure(
                                ErrorFactory.fromException(e)
                            )
                        }
                    }
                })
        }
    }

    /**
     * A null account saves nothing. Otherwise the stamp is formatted as an HTTP-style date in GMT
     * one minute before now, so a save at 10:00:00 UTC stores a time of 09:59:00 GMT. The key is
     * saved first, then the values.
     */
    fun saveConfiguration(configurationValues: List<RemoteConfigurationValue>, account: String?) {
        account?.let {
            val currentDate = Date(System.currentTimeMillis() - 1000 * 60)
            val sdf: DateFormat = SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss 'GMT'",
                Locale.ENGLISH
            )
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val ims = sdf.format(currentDate)
            configurationStore.saveKey(
                RemoteConfigurationKey(
                    it,
                    ims
                )
            )
            configurationStore.saveValues(*configurationValues.toTypedArray())
        }
    }
}
