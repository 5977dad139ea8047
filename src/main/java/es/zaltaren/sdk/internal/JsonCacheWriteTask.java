package es.zaltaren.sdk.internal;

import java.io.File;
import java.io.InputStream;

/**
 * Writes one entry of a JsonFileCache. Older entries of the same key are deleted first, since a
 * read takes any file whose name holds the key.
 */
public class JsonCacheWriteTask implements Runnable {

    public final JsonFileCache cache;
    public final String key;
    public final File file;
    public final InputStream data;
    public final CacheCallback callback;

    public JsonCacheWriteTask(JsonFileCache cache, String key, File file, InputStream data, CacheCallback callback) {
        this.cache = cache;
        this.key = key;
        this.file = file;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        File older;
        while ((older = FileUtils.findFileContaining(cache.getCacheDir(), key + "_")) != null && older.delete()) {
        }
        if (FileUtils.write(file, data)) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }
}
