package es.zaltaren.sdk.internal;

import java.io.File;
import java.io.InputStream;

/**
 * Opens the stored entries of a file cache.
 */
public interface CacheStreamProvider {

    InputStream openStream(File file);
}
