/*
 * Holds an organization's immutable branding data, made only through the nested Builder and read
 * through plain getters. The builder sets no defaults and checks nothing, so any field left unset,
 * the custom fields included, is null in the built theme.
 */
package es.zaltaren.sdk.model.organization;

import es.zaltaren.sdk.model.URL;

import java.util.Map;

/**
 * How an organization's apps look: its name, logo, colours and custom fields.
 */
public class OrganizationTheme {

    private final String identifier;
    private final String organizationName;
    private final String organizationUuid;
    private final ThemeColors themeColors;
    private final URL logo;
    /**
     * Stored exactly as passed to the builder, with no copy, and null when never set.
     */
    private final Map<String, String> customFields;

    /**
     * Copies the builder fields as they are; none is required.
     */
    private OrganizationTheme(Builder b) {
        this.identifier = b.identifier;
        this.organizationName = b.organizationName;
        this.organizationUuid = b.organizationUuid;
        this.themeColors = b.themeColors;
        this.logo = b.logo;
        this.customFields = b.customFields;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getOrganizationUuid() {
        return organizationUuid;
    }

    public ThemeColors getThemeColors() {
        return themeColors;
    }

    public URL getLogo() {
        return logo;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * Every setter replaces its field and returns the builder, so calls can be chained in any
     * order; when a setter is called twice, the last value wins.
     */
    public static class Builder {
        private String identifier;
        private String organizationName;
        private String organizationUuid;
        private ThemeColors themeColors;
        private URL logo;
        private Map<String, String> customFields;

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder organizationName(String organizationName) {
            this.organizationName = organizationName;
            return this;
        }

        public Builder organizationUuid(String organizationUuid) {
            this.organizationUuid = organizationUuid;
            return this;
        }

        public Builder themeColors(ThemeColors themeColors) {
            this.themeColors = themeColors;
            return this;
        }

        public Builder logo(URL logo) {
            this.logo = logo;
            return this;
        }

        public Builder customFields(Map<String, String> customFields) {
            this.customFields = customFields;
            return this;
        }

        /**
         * Reads the builder at call time, so one builder can make several themes that share the
         * same ThemeColors, URL and map.
         */
        public OrganizationTheme build() {
            return new OrganizationTheme(this);
        }
    }
}
