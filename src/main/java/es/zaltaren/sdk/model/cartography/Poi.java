/*
 * Describes a point of interest: where it is, its name, an HTML info text, one or several category
 * identifiers and custom fields. Instances are made only through the nested Builder. Builder takes
 * the position up front, collects the other values through chained setters, and then hands itself
 * to the private constructor, which copies each field once.
 */
package es.zaltaren.sdk.model.cartography;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A point of interest of a building.
 */
public class Poi {

    private final String identifier;
    private final String name;
    private final String infoHtml;
    private final String categoryIdentifier;
    private final Collection<String> categoryIdentifiers;
    private final Point position;
    private final Map<String, String> customFields;

    /**
     * Copies the builder's current values. Collections are copied by reference, so later changes
     * to a collection passed to the builder also show through this Poi.
     */
    private Poi(Builder builder) {
        this.identifier = builder.identifier;
        this.name = builder.name;
        this.infoHtml = builder.infoHtml;
        this.categoryIdentifier = builder.categoryIdentifier;
        this.categoryIdentifiers = builder.categoryIdentifiers;
        this.position = builder.position;
        this.customFields = builder.customFields;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getInfoHtml() {
        return infoHtml;
    }

    public String getCategoryIdentifier() {
        return categoryIdentifier;
    }

    public Collection<String> getCategoryIdentifiers() {
        return categoryIdentifiers;
    }

    public Point getPosition() {
        return position;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    @Override
    public String toString() {
        return "Poi{" + identifier + ", " + name + ", " + position + '}';
    }

    /**
     * Each setter overwrites one field and returns the same builder, so calls can be chained, and
     * a later call to the same setter replaces the earlier value. build can be called repeatedly,
     * and each call gives a new Poi with the values as they are then.
     */
    public static class Builder {
        private final Point position;
        private String identifier;
        /**
         * The text fields default to empty strings and the collections to empty immutable ones, so
         * a Poi built without them has no nulls there. Passing null to a setter replaces the
         * default with null.
         */
        private String name = "";
        private String infoHtml = "";
        private String categoryIdentifier = "";
        private Collection<String> categoryIdentifiers = Collections.emptyList();
        /**
         * identifier has no default, so it stays null unless identifier(...) is called.
         */
        private Map<String, String> customFields = Collections.emptyMap();

        public Builder(Point position) {
            this.position = position;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder infoHtml(String infoHtml) {
            this.infoHtml = infoHtml;
            return this;
        }

        public Builder categoryIdentifier(String categoryIdentifier) {
            this.categoryIdentifier = categoryIdentifier;
            return this;
        }

        public Builder categoryIdentifiers(Collection<String> categoryIdentifiers) {
            this.categoryIdentifiers = categoryIdentifiers;
            return this;
        }

        public Builder customFields(Map<String, String> customFields) {
            this.customFields = customFields;
            return this;
        }

        public Poi build() {
            return new Poi(this);
        }
    }
}
