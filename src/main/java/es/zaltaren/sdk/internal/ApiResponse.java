package es.zaltaren.sdk.internal;

/**
 * Receives the result of one API operation: the parsed result, or the error.
 *
 * @param <T> the result type.
 */
public interface ApiResponse<T> {

    void onSuccess(T result);

    void onFailure(es.zaltaren.sdk.error.Error error);

    /**
     * A listener for results of any type (a String for text responses, a byte[] for raw ones).
     */
    interface ApiResultListener extends ApiResponse<Object> {
    }

    interface Callback extends ApiResultListener {
    }
}
