/*
 * Sends one user action on an event occurrence to the API. run picks the click or the conversion
 * endpoint from the action's ordinal and builds a JSON body with the phone id and that action's
 * timestamp. It then issues a PUT to the URL built from the occurrence id. The response goes to an
 * EventActionResponseHandler that holds the repository, callback and occurrence. A JSON error
 * while building the body is reported to the callback instead of being thrown.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.geofencing.EventAction;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.utils.Handler;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a click or a conversion of an event occurrence.
 */
public class EventActionUploader implements Runnable {

    public final ZaltarenClient client;
    public final EventOccurrence occurrence;
    public final EventAction action;
    public final Handler callback;

    public EventActionUploader(
        ZaltarenClient client,
        EventOccurrence occurrence,
        EventAction action,
        Handler callback) {

        this.client = client;
        this.occurrence = occurrence;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void run() {
        BuildingRepository repository = client.repository;
        try {
            int ordinal = action.ordinal();
            PoiCacheConfig.Endpoint endpoint;
            JSONObject body;
            // Ordinal 0 selects the click endpoint and clicked_at. Every other ordinal is treated
            // as a conversion.
            if (ordinal != 0) {
                endpoint = PoiCacheConfig.EVENT_OCCURRENCE_CONVERSION;
                JSONObject occurrenceJson = new JSONObject();
                occurrenceJson.put("encoded_macaddr", occurrence.getPhoneId());
                Date whenConverted = occurrence.getWhenConverted();
                // With no timestamp the value is null. org.json's put removes the key for a null
                // value, so the body then carries only encoded_macaddr.
                occurrenceJson.put("conversion_at", whenConverted != null ? DateFormats.API_DATE_FORMAT.format(whenConverted) : null);
                body = new JSONObject().put("occurrence", occurrenceJson);
            } else {
                endpoint = PoiCacheConfig.EVENT_OCCURRENCE_CLICK;
                JSONObject occurrenceJson = new JSONObject();
                occurrenceJson.put("encoded_macaddr", occurrence.getPhoneId());
                Date whenClicked = occurrence.getWhenClicked();
                occurrenceJson.put("clicked_at", whenClicked != null ? DateFormats.API_DATE_FORMAT.format(whenClicked) : null);
                body = new JSONObject().put("occurrence", occurrenceJson);
            }
            String bodyString = body.toString();
            HttpClientWrapper requester = repository.getClient();
            ApiRequest request = new ApiRequest<>(requester, endpoint, new EventParsers.OccurrenceParser());
            String[] pathParams = {String.valueOf(occurrence.getId())};
            EventActionResponseHandler responseHandler = new EventActionResponseHandler(repository, callback, occurrence);
            // The body string is passed both as the request payload and to ApiResponseCallback
            // together with the request.
            requester.sendJsonRequest("PUT", request.endpoint.buildUrl(pathParams), bodyString, new ApiResponseCallback(request, responseHandler, bodyString));
            EventTracker.logEvent("uploadEventAction: " + action.name(), "time_measurement");
        } catch (JSONException e) {
            callback.onFailure(ErrorFactory.fromJsonException(e));
        }
    }
}
