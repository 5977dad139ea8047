package es.zaltaren.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes an image stream; null when it is not an image.
 */
public class ImageBitmapParser implements StreamParser<Bitmap> {

    @Override
    public Bitmap parse(InputStream inputStream) {
        byte[] bytes = new BytesParser().parse(inputStream);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
