/*
 * Reads seven theme colors from a JSON object into a ThemeColors, each a string that gets a
 * leading '#' or becomes null when empty.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.organization.ThemeColors;

import org.json.JSONObject;

public final class ThemeColorsParser implements JsonParser {
    @Override
    public Object fromJson(JSONObject jsonObject) {
        String primary = readColor(jsonObject, "primary");
        String secondary = readColor(jsonObject, "secondary");
        String success = readColor(jsonObject, "success");
        String warning = readColor(jsonObject, "warning");
        String danger = readColor(jsonObject, "danger");
        String info = readColor(jsonObject, "info");
        String defaultColor = readColor(jsonObject, "default");

        return new ThemeColors(
                primary,
                secondary,
                success,
                warning,
                danger,
                info,
                defaultColor
        );
    }

    public final String readColor(JSONObject jsonObject, String name) {
        // optString returns an empty string for a missing key, so absent and empty colors both
        // become null, while "ff0000" becomes "#ff0000".
        String value = jsonObject.optString(name);
        if (value.isEmpty()) {
            return null;
        } else {
            return "#" + value;
        }
    }
}
