package es.zaltaren.sdk.internal;

/**
 * Makes the SDK's values from what a host hands over: a building from its JSON text, a building
 * model from its identifier.
 */
public interface ValueFactory {

    Object createBuilding(String jsonStringBuilding);

    Object createModel(String identifier);
}
