/*
 * Reads the stream into a byte array in 8 KB chunks; try-with-resources closes the stream whether
 * the read ends normally or throws.
 */
package es.zaltaren.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole stream, closing it.
 */
public class BytesParser implements StreamParser<byte[]> {

    @Override
    public byte[] parse(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = inputStream) {
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A failed read or close gives null rather than the bytes read so far.
            return null;
        }
        return out.toByteArray();
    }
}
