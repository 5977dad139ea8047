package parsing;

import es.zaltaren.sdk.internal.BuildingParsers;
import es.zaltaren.sdk.internal.ValueFactory;

import org.json.JSONException;

/**
 * Reads a building from its JSON text, as the buildings endpoint gives each one; null when the
 * text is no building.
 */
public final class ValueParser {

    private ValueParser() {
    }

    public static Object parseBuilding(ValueFactory factory, String jsonStringBuilding) {
        try {
            return JsonDeserializer.deserialize(new BuildingParsers.BuildingJsonParser(), jsonStringBuilding);
        } catch (JSONException e) {
            return null;
        }
    }
}
