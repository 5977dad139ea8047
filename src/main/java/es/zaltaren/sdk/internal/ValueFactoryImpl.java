/*
 * Creates building values by parsing JSON through ValueParser, passing itself as the factory, and
 * creates models from an identifier alone.
 */
package es.zaltaren.sdk.internal;

import parsing.ValueParser;

public class ValueFactoryImpl implements ValueFactory {

    @Override public Object createBuilding(String jsonStringBuilding) {
        return ValueParser.parseBuilding(this, jsonStringBuilding);
    }

    @Override public Object createModel(String identifier) {
        return new BuildingModel(identifier);
    }
}
