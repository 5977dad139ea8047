/*
 * Hands each request to the executor and returns at once; the request itself calls the handler
 * when it finishes.
 */
package es.zaltaren.sdk.internal;

import android.content.Context;

import es.zaltaren.sdk.utils.Handler;

import java.util.concurrent.Executor;

/**
 * Runs requests on its executor, so their cache and database reads stay off the main thread.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class DataFetcher {

    public final Executor executor;

    public DataFetcher(Executor executor) {
        this.executor = executor;
    }

    public void fetch(FetchOptions options, Handler handler, FetchRequest request,
                      String[] pathParams, Context context) {
        // Requests without query parameters get a fresh QueryParams.
        fetch(options, handler, request, pathParams, new QueryParams(), context);
    }

    public void fetch(final FetchOptions options, final Handler handler, final FetchRequest request,
                      final String[] pathParams, final QueryParams queryParams, final Context context) {
        // The lambda captures all arguments, so the request sees exactly the values passed in this
        // call.
        executor.execute(() -> request.fetch(context, pathParams, queryParams, options, handler));
    }
}
