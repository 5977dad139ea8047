/*
 * Wraps one NetworkOptions reference that is set in the constructor and returned unchanged by
 * getNetworkOptions, with no checks.
 */
package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

/**
 * The network options a plugin asked for.
 */
public class CommunicationConfigImpl {

    private final NetworkOptions networkOptions;

    public CommunicationConfigImpl(NetworkOptions networkOptions) {
        this.networkOptions = networkOptions;
    }

    public NetworkOptions getNetworkOptions() {
        return networkOptions;
    }
}
