package es.zaltaren.sdk.internal;

/**
 * A source of locations, which tells them to its listener.
 */
public interface LocationSource {

    interface Listener extends es.zaltaren.sdk.location.LocationListener {
    }
}
