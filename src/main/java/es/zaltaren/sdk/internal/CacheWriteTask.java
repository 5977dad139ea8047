/*
 * A runnable that writes one stream to one file and reports back through the callback.
 */
package es.zaltaren.sdk.internal;

import java.io.File;
import java.io.InputStream;

/**
 * Writes one entry of a FileCache, creating its parent directories.
 */
public class CacheWriteTask implements Runnable {

    public final FileCache cache;
    public final InputStream data;
    public final File file;
    public final CacheCallback callback;

    public CacheWriteTask(FileCache cache, InputStream data, File file, CacheCallback callback) {
        this.cache = cache;
        this.data = data;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The callback gets exactly one call per run: onSuccess when FileUtils.write returns true,
        // onFailure otherwise.
        if (FileUtils.write(file, data)) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }
}
