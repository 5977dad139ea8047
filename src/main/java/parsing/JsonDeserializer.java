package parsing;

import es.zaltaren.sdk.internal.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parser's parse(String): the text is read as a JSON object and handed to the parser's fromJson.
 */
public final class JsonDeserializer {

    private JsonDeserializer() {
    }

    public static Object deserialize(JsonParser<?> parser, String text) throws JSONException {
        return parser.fromJson(new JSONObject(text));
    }
}
