package es.zaltaren.sdk.utils;

import es.zaltaren.sdk.error.Error;

/**
 * Receives the result of an asynchronous call: its value, or the error that stopped it.
 */
public interface Handler<T> {

    /**
     * Drops both results.
     */
    @SuppressWarnings("rawtypes")
    Handler EMPTY_HANDLER = new Handler() {
        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onFailure(Error error) {
        }
    };

    void onSuccess(T result);

    void onFailure(Error error);
}
