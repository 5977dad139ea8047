package es.zaltaren.sdk.internal;

import org.json.JSONException;

/**
 * A parser from the text of a server response.
 */
public interface JsonParserBase<T> {

    T parse(String input) throws JSONException;
}
