package parsing;

import es.zaltaren.sdk.internal.JsonParser;
import es.zaltaren.sdk.internal.StringParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsers' parse(String): the text is read as a JSON object (or, for a list parser, a JSON
 * array) and handed to the parser's fromJson (parseArray).
 */
public final class JsonDeserializer {

    private JsonDeserializer() {
    }

    public static Object deserialize(JsonParser<?> parser, String text) throws JSONException {
        return parser.fromJson(new JSONObject(text));
    }

    public static Object deserialize(StringParser<?> parser, String text) throws JSONException {
        return parser.parseArray(new JSONArray(text));
    }
}
