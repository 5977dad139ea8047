/*
 * Forwards a loader's result or failure to the caller's handler; with a null handler, both calls
 * are dropped without a trace. The forwarding itself never reads loader.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/**
 * Passes a loader's result on to the caller's handler, if there is one.
 */
public class ForwardingHandler<T> implements Handler<T> {

    public final BuildingRepository loader;
    /**
     * May be null.
     */
    public final Handler<? super T> handler;

    public ForwardingHandler(BuildingRepository loader, Handler<? super T> handler) {
        this.loader = loader;
        this.handler = handler;
    }

    @Override
    public void onSuccess(T result) {
        if (handler != null) {
            handler.onSuccess(result);
        }
    }

    @Override
    public void onFailure(Error error) {
        if (handler != null) {
            handler.onFailure(error);
        }
    }
}
