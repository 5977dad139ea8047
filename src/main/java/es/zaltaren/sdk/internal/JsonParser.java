/*
 * Parses a string as one JSON object and hands it to fromJson; malformed text throws
 * JSONException.
 */
package es.zaltaren.sdk.internal;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParser<T> extends JsonParserBase<T> {

    T fromJson(JSONObject jsonObject) throws JSONException;

    @Override
    default T parse(String input) throws JSONException {
        return fromJson(new JSONObject(input));
    }
}
