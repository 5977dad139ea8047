package es.zaltaren.sdk.internal;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the whole stream as UTF-8 text, closing it.
 */
public class ResultConverter implements StreamParser<String> {

    @Override
    public String parse(InputStream inputStream) {
        byte[] bytes = new BytesParser().parse(inputStream);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
