package es.zaltaren.sdk.internal;

/**
 * The SDK's error as built inside the SDK: an {@link es.zaltaren.sdk.error.Error} made from a
 * builder whose domain, code, message and extras are set field by field.
 */
public class ZaltarenError extends es.zaltaren.sdk.error.Error {

    public ZaltarenError(es.zaltaren.sdk.error.Error.Builder builder) {
        super(builder);
    }

    public static class Builder extends es.zaltaren.sdk.error.Error.Builder {
    }
}
