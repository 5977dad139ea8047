package es.zaltaren.sdk.internal;

/**
 * The state of a running navigation: when it started (millis).
 */
public class NavigationState {

    public final long startTime;

    public NavigationState(long startTime) {
        this.startTime = startTime;
    }
}
