package es.zaltaren.sdk.internal;

import android.os.Parcelable;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

/**
 * The network options of one fetch, with every value resolved (see NetworkOptionsHolder).
 */
public interface FetchOptions extends NetworkOptions, Parcelable {
}
