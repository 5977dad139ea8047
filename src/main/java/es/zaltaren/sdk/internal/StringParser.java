package es.zaltaren.sdk.internal;

import java.util.List;

import org.json.JSONArray;

/**
 * A parser of JSON arrays: from the text (parse) or from the array already read (parseArray).
 */
public interface StringParser<T> extends JsonParserBase<Object> {

    List<T> parseArray(JSONArray array);
}
