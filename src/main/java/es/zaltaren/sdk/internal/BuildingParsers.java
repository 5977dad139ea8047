/*
 * Turns building JSON from the API into a Building model. BuildingJsonParser reads each key with
 * an optional lookup and passes nested objects and arrays to the static parsers declared here.
 * Those parsers are shared by every parse. A missing or JSON-null string becomes the fallback
 * given at the call. A missing rotation becomes 0 radians. An absent nested object or array
 * reaches its parser as null.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.location.Angle;

import org.json.JSONException;
import org.json.JSONObject;

import parsing.JsonDeserializer;

/**
 * Parsers used to get a Building object from a JSON object.
 */
public class BuildingParsers {

    public static final UrlParser urlParser = new UrlParser();
    public static final CustomFieldsParser customFieldsParser = new CustomFieldsParser();
    public static final DimensionsParser dimensionsParser = new DimensionsParser();
    public static final LocationParser locationParser = new LocationParser();
    public static final ListParser<Floor> floorsParser = new ListParser<>(new FloorParser());
    public static final BuildingOptionsParser buildingOptionsParser = BuildingOptionsParser.INSTANCE;

    /**
     * Builds a Building from the API JSON. Missing keys fall back to null, 0 or an empty value
     * instead of throwing.
     */
    public static final class BuildingJsonParser implements JsonParser {

        @Override
        public Object parse(String stringContent) throws JSONException {
            return JsonDeserializer.deserialize(this, stringContent);
        }

        @Override
        public Building fromJson(JSONObject json) throws JSONException {
            if (json == null) return null;

            final Building.Builder builder = new Building.Builder();
            // hasServerUrl is true only when server_url is present, not JSON null and not empty.
            // The "" fallback keeps isEmpty from being called on null. For example, {"server_url":
            // null} gives false.
            builder.hasServerUrl = !getOptStringOrNull(json, "server_url", "").isEmpty();
            builder.floors = floorsParser.parseArray(json.optJSONArray("floors"));
            // The options parser gets the whole building object, not a nested key.
            builder.buildingOptions = buildingOptionsParser.parse(json);
            return new Building(builder
                .id(getOptStringOrNull(json, "id", null))
                .userId(getOptStringOrNull(json, "user_id", null))
                .name(getOptStringOrNull(json, "name", null))
                .description(getOptStringOrNull(json, "description", null))
                .pictureUrl(urlParser.parseUrl(getOptStringOrNull(json, "picture_url", null)))
                .pictureThumbUrl(urlParser.parseUrl(getOptStringOrNull(json, "picture_thumb_url", null)))
                .rotation(Angle.fromRadians(json.optDouble("rotation", 0d)))
                .info(getOptStringOrNull(json, "info", null))
                .dimensions(dimensionsParser.parse(json.optJSONObject("dimensions")))
                .location(locationParser.parse(json.optJSONObject("location")))
                .customFields(customFieldsParser.parseCustomFields(json.optJSONArray("custom_fields")))
            );
        }

        // Returns the string under key, or fallback when the value is JSON null or missing.
        private static String getOptStringOrNull(JSONObject json, String key, String fallback) {
            // isNull is checked first because optString turns a JSON null into the text "null"
            // instead of returning the fallback.
            return json.isNull(key) ? fallback : json.optString(key, fallback);
        }

    }
}
