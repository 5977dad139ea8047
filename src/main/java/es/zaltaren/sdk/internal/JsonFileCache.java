/*
 * Caches JSON streams as files whose names carry their store time, so reads can report whether an
 * entry has outlived the configured maximum age. Writes append "_" and the current milliseconds to
 * the key and run on a background task. Reads take the file whose name contains the key and return
 * its stream with an expired flag.
 */
package es.zaltaren.sdk.internal;

import android.os.AsyncTask;

import es.zaltaren.sdk.ZaltarenSdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class JsonFileCache implements CacheBackend<InputStream> {

    public static final String TAG = "JsonFileCache";

    public File cacheDir;
    public CacheStreamProvider serializer;

    public JsonFileCache(File cacheDir, CacheStreamProvider serializer) {
        this.serializer = serializer;
        setCacheDir(cacheDir);
    }

    @Override
    public CachedResult<InputStream> get(String key) {
        if (cacheDir == null || !cacheDir.exists()) {
            return null;
        }

        File file = FileUtils.findFileContaining(cacheDir, key);
        if (file == null) {
            return null;
        }

        // The file name carries the time it was stored after ".json_"
        boolean expired = true;
        // Example: the name "a.json_1000" read at 61000 ms gives an age of 60000, which is expired
        // when the configured maximum age is 60000 or less. A name without the separator stays
        // expired, and a non-numeric suffix makes parseLong throw NumberFormatException.
        String[] fileNameValues = file.getName().split(".json_");
        if (fileNameValues.length > 1) {
            String cacheTimestamp = fileNameValues[1];
            long cachedAgeMillis = System.currentTimeMillis() - Long.parseLong(cacheTimestamp);
            long validCacheThreshold = ZaltarenSdk.configuration().getCacheMaxAge();
            expired = cachedAgeMillis >= validCacheThreshold;
        }

        InputStream inputStream = serializer.openStream(file);
        // Expired entries are still returned with their stream; only the flag marks them as stale.
        return new CachedResult<>(inputStream, expired);
    }

    @Override
    public File getCacheDir() {
        return cacheDir;
    }

    public final void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
        if (this.cacheDir != null && !this.cacheDir.isDirectory()) {
            synchronized (FileUtils.class) {
                cacheDir.mkdirs();
            }
        }
    }

    @Override
    public boolean put(String key, InputStream value, CacheCallback storeCallback) {
        if(cacheDir == null || !cacheDir.exists()){
            storeCallback.onFailure();
            return false;
        }

        File file = FileUtils.getChildFile(cacheDir,  key + "_" + System.currentTimeMillis());
        if (file == null) {
            storeCallback.onFailure();
            return false;
        }
        AsyncTask.execute(new JsonCacheWriteTask(this, key, file, value, storeCallback));
        return true;
    }

    @Override
    public void register() {
        // The provider must be a FileStreamCache, or this cast throws ClassCastException. Errors
        // from closing are ignored, and the field is cleared only when the close succeeds.
        FileStreamCache streamCache = (FileStreamCache) this.serializer;
        if (streamCache.inputStream != null) {
            try {
                streamCache.inputStream.close();
                streamCache.inputStream = null;
            } catch (IOException e) {
            }

        }
    }
}
