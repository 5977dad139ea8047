package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.utils.Handler;

/**
 * One request of the SDK: pathParams fill the endpoint's placeholders, the result goes to handler.
 */
public interface FetchRequest<T> {

    void fetch(Context context, String[] pathParams, QueryParams queryParams, FetchOptions options, Handler<T> handler);
}
