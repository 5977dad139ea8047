package es.zaltaren.sdk.internal;

import java.io.InputStream;

/**
 * Reads a response or cache stream into a value; null when it cannot.
 */
public interface StreamParser<T> {

    T parse(InputStream inputStream);
}
