package es.zaltaren.sdk.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens cache files; keeps the last stream it opened so its owner can close it.
 */
public class FileStreamCache implements CacheStreamProvider {

    public InputStream inputStream;

    @Override
    public InputStream openStream(File file) {
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            inputStream = null;
        }
        return inputStream;
    }
}
