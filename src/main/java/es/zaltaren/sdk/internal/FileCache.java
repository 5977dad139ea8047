/*
 * Stores and reads stream-valued cache entries as files named by key directly under one directory,
 * leaving the opening of files to a CacheStreamProvider. The directory is created when set and
 * created again before each read or write if it has since disappeared, and writes run on a
 * background thread.
 */
package es.zaltaren.sdk.internal;

import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;

public class FileCache implements CacheBackend<InputStream> {

    public CacheStreamProvider serializer;
    public File cacheDir;

    public FileCache(File cacheDir, CacheStreamProvider serializer) {
        this.serializer = serializer;
        setCacheDir(cacheDir);
    }

    @Override
    public CachedResult<InputStream> get(String key) {
        // A miss is returned as null when the directory is unusable or there is no provider; a
        // null key-to-file mapping or a null stream is also a miss.
        if (!isCacheDirValid() || serializer == null) {
            return null;
        }

        File file = FileUtils.getChildFile(cacheDir, key);
        if (file == null) {
            return null;
        }

        if (!cacheDir.isDirectory()) {
            FileUtils.ensureDirectory(cacheDir);
        }

        InputStream inputStream = serializer.openStream(file);
        if (inputStream != null) {
            return new CachedResult<>(inputStream);
        }

        return null;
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

        if (isCacheDirValid() && serializer != null) {
            File file = FileUtils.getChildFile(cacheDir, key);
            if (file != null) {
                if (!cacheDir.isDirectory()) {
                    FileUtils.ensureDirectory(cacheDir);
                }

                // Returns true as soon as the write is queued on AsyncTask's shared serial
                // executor, before any bytes reach the file.
                AsyncTask.execute(new CacheWriteTask(this, value, file, storeCallback));
                return true;
            }
        }

        // Failure is reported synchronously to the callback, so storeCallback must be non-null on
        // this path.
        storeCallback.onFailure();
        return false;
    }

    @Override
    public void register() {
        CacheBackend.super.register();
    }

    public final boolean isCacheDirValid() {
        return this.cacheDir != null && this.cacheDir.isDirectory();
    }

}
