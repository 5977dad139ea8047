/*
 * Turns a JSON array into a list by passing each element object through the wrapped JsonParser.
 */
package es.zaltaren.sdk.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ListParser<T> implements JsonArrayParser {
    public final JsonParser<T> source;

    public ListParser(JsonParser<T> source) {
        this.source = source;
    }

    @Override
    public List<T> parseArray(JSONArray array) {
        // Never returns null: a null array gives an empty list, and elements that getJSONObject
        // rejects or that the parser maps to null are skipped, so the list can be shorter than the
        // array.
        List<T> result = null;
        if (array != null) {
            result = new ArrayList<T>(array.length());
            for (int i = 0; i < array.length(); i++) {
                try {
                    T retrieved = source.fromJson(array.getJSONObject(i));
                    if (retrieved != null) {
                        result.add(retrieved);
                    }
                } catch (JSONException ignore) {
                }
            }
        } else {
            result = new ArrayList<T>();
        }
        return result;
    }
}
