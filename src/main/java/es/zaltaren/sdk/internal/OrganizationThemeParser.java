/*
 * Builds an OrganizationTheme from one JSON object. The name and UUID are required, colors are
 * handed to ThemeColorsParser, and the logo, identifier and custom fields are optional.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.model.organization.ThemeColors;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrganizationThemeParser implements JsonParser {

    public static CustomFieldsParser customFieldsParser = new CustomFieldsParser();
    public ThemeColorsParser colorsParser = new ThemeColorsParser();

    @Override
    public Object fromJson(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when either key is absent, so these two fields are
        // mandatory.
        String organizationName = jsonObject.getString("organization_name");
        String organizationUuid = jsonObject.getString("organization_uuid");
        JSONObject jsonThemeColors = jsonObject.optJSONObject("colors");
        ThemeColors themeColors = null;
        if (jsonThemeColors != null) {
            themeColors = (ThemeColors) colorsParser.parse(jsonThemeColors.toString());
        }
        String logoPathStr = "";
        // A missing logo_path and an explicit null logo_path both leave the string empty, which
        // gives a null logo URL.
        if (!jsonObject.isNull("logo_path")) {
            logoPathStr = jsonObject.optString("logo_path", "");
        }
        URL logoPathUrl = null;
        if (!logoPathStr.isEmpty()) {
            logoPathUrl = new URL(logoPathStr);
        }
        // An explicit null id and a missing id both give a null identifier.
        OrganizationTheme.Builder builder =
                new OrganizationTheme.Builder()
                        .organizationName(organizationName)
                        .organizationUuid(organizationUuid)
                        .themeColors(themeColors)
                        .logo(logoPathUrl)
                        .identifier(jsonObject.isNull("id") ? null : jsonObject.optString("id", null));

        JSONArray customFieldsArray = jsonObject.optJSONArray("custom_fields");
        HashMap<String, String> customFields = new HashMap<>();
        if (customFieldsArray != null) {
            // Each element must be an object with string key and value. A later duplicate key
            // overwrites an earlier one, so [{"key":"a","value":"1"},{"key":"a","value":"2"}]
            // gives {a=2}. An absent array leaves the map empty.
            for (int x = 0; x < customFieldsArray.length(); x++) {
                JSONObject custom = (JSONObject) customFieldsArray.get(x);
                customFields.put(custom.getString("key"), custom.getString("value"));
            }
        }
        return builder.customFields(customFields).build();
    }
}
