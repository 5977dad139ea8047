package es.zaltaren.sdk.model.geofencing;

/**
 * What the user did with an event occurrence. The order decides the upload endpoint.
 */
public enum EventAction {
    CLICK,
    CONVERSION
}
