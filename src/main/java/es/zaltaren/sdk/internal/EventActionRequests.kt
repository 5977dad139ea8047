package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.geofencing.EventOccurrence
import es.zaltaren.sdk.utils.Handler
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.util.Date

// The types of the event-occurrence upload (EventActionUploader).

/**
 * The server client as the uploads see it: the repository whose client sends them.
 */
internal class ZaltarenClient(@JvmField val repository: BuildingRepository)

/**
 * A call to one endpoint whose answer parser reads.
 */
internal class ApiRequest<T>(
    client: HttpClientWrapper,
    @JvmField val endpoint: PoiCacheConfig.Endpoint,
    val parser: JsonParserBase<T>
) : EndpointRequest(client, endpoint, null)

/**
 * Hands the parsed answer to the request sent with body on to handler; an answer that can't be
 * read fails with a parsing error.
 */
internal class ApiResponseCallback<T>(request: ApiRequest<T>, handler: Handler<in T>, val body: String?) :
    EndpointCallback<T>(request, handler, { request.parser.parse(it) })

internal object EventParsers {
    /**
     * {"occurrence": {id, encoded_macaddr, clicked_at, conversion_at}}: the dates as
     * DateFormats.API_DATE_FORMAT writes them, each optional like the id.
     */
    class OccurrenceParser : JsonParser<EventOccurrence> {
        override fun fromJson(json: JSONObject): EventOccurrence {
            val occurrence = json.getJSONObject("occurrence")
            return EventOccurrence(
                occurrence.optLong("id"), occurrence.optString("encoded_macaddr"),
                date(occurrence, "clicked_at"), date(occurrence, "conversion_at")
            )
        }

        private fun date(json: JSONObject, key: String): Date? = if (json.isNull(key)) null else try {
            DateFormats.API_DATE_FORMAT.parse(json.getString(key))
        } catch (e: ParseException) {
            throw JSONException("$key: ${e.message}")
        }
    }
}

/**
 * Gives callback the occurrence as the server stored it, under the id it was sent for (the answer
 * needn't repeat it: it is in the URL).
 */
internal class EventActionResponseHandler(
    val repository: BuildingRepository,
    val callback: Handler<Any?>,
    val occurrence: EventOccurrence
) : Handler<EventOccurrence> {
    override fun onSuccess(result: EventOccurrence) =
        callback.onSuccess(EventOccurrence(occurrence.id, result.phoneId, result.whenClicked, result.whenConverted))

    override fun onFailure(error: Error) = callback.onFailure(error)
}
