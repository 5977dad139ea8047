/*
 * Describes a category of points of interest: identifier, code, a localized name, a public flag,
 * custom fields and two icons. Each icon, the unselected and the selected one, can be given as a
 * URL, as a base64 string, or both. Instances are made only through the nested Builder, whose
 * defaults fill in whatever the caller does not set before build.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.I18nString;
import es.zaltaren.sdk.model.URL;

import java.util.Collections;
import java.util.Map;

/**
 * A category of points of interest, with its icons (as URLs, or inline in base64).
 */
public class PoiCategory {

    private final String identifier;
    private final String code;
    private final I18nString name;
    private final boolean isPublic;
    private final Map<String, String> customFields;
    private final URL unselectedIconUrl;
    private final URL selectedIconUrl;
    private final String unselectedIconBase64;
    private final String selectedIconBase64;

    private PoiCategory(Builder builder) {
        this.identifier = builder.identifier;
        this.code = builder.code;
        this.name = builder.name;
        this.isPublic = builder.isPublic;
        this.customFields = builder.customFields;
        this.unselectedIconUrl = builder.unselectedIconUrl;
        this.selectedIconUrl = builder.selectedIconUrl;
        this.unselectedIconBase64 = builder.unselectedIconBase64;
        this.selectedIconBase64 = builder.selectedIconBase64;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getCode() {
        return code;
    }

    /**
     * Gives the text of the I18nString's toString, not the I18nString itself.
     */
    public String getName() {
        return name.toString();
    }

    public boolean isPublic() {
        return isPublic;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public URL getUnselectedIconUrl() {
        return unselectedIconUrl;
    }

    public URL getSelectedIconUrl() {
        return selectedIconUrl;
    }

    public String getUnselectedIconBase64() {
        return unselectedIconBase64;
    }

    public String getSelectedIconBase64() {
        return selectedIconBase64;
    }

    public static class Builder {
        private String identifier;
        private String code = "";
        /**
         * The name default is built here, so getName works even when name(...) is never called.
         */
        private I18nString name = new I18nString.Builder("").build();
        /**
         * isPublic defaults to false, as a boolean field does in Java.
         */
        private boolean isPublic;
        private Map<String, String> customFields = Collections.emptyMap();
        /**
         * Icon URLs default to URL.EMPTY rather than null. The base64 icons below have no default
         * and stay null until set.
         */
        private URL unselectedIconUrl = URL.EMPTY;
        private URL selectedIconUrl = URL.EMPTY;
        private String unselectedIconBase64;
        private String selectedIconBase64;

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder name(I18nString name) {
            this.name = name;
            return this;
        }

        public Builder isPublic(boolean isPublic) {
            this.isPublic = isPublic;
            return this;
        }

        public Builder customFields(Map<String, String> customFields) {
            this.customFields = customFields;
            return this;
        }

        /**
         * Sets only the URL form of the icon. The base64 form is kept separately, and setting one
         * leaves the other unchanged.
         */
        public Builder unselectedIcon(URL url) {
            this.unselectedIconUrl = url;
            return this;
        }

        public Builder selectedIcon(URL url) {
            this.selectedIconUrl = url;
            return this;
        }

        public Builder unselectedIconBase64(String base64) {
            this.unselectedIconBase64 = base64;
            return this;
        }

        public Builder selectedIconBase64(String base64) {
            this.selectedIconBase64 = base64;
            return this;
        }

        /**
         * Each call creates a new PoiCategory from the builder's current values. Maps are passed
         * on by reference, not copied.
         */
        public PoiCategory build() {
            return new PoiCategory(this);
        }
    }
}
