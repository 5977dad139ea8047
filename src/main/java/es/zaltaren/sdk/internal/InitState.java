package es.zaltaren.sdk.internal;

/**
 * States of global positioning. Callers pass and branch on the positions (0 STOPPED, 1
 * INITIALIZING, 2 STARTED, 3 NO_OUTDOOR_LOCATION), so the order stays.
 */
public enum InitState {
    STOPPED,
    INITIALIZING,
    STARTED,
    NO_OUTDOOR_LOCATION
}
