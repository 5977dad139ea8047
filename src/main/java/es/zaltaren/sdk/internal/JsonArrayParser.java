package es.zaltaren.sdk.internal;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A parser of JSON arrays: from the text (parse) or from the array already read (parseArray).
 */
public interface JsonArrayParser<T> extends JsonParserBase<Object> {

    List<T> parseArray(JSONArray array);

    @Override
    default Object parse(String input) throws JSONException {
        return parseArray(new JSONArray(input));
    }
}
