/*
 * Downloads raw bytes from a full URL, with no API address or JSON handling, and decodes them into
 * a Bitmap. It scales the bitmap when both sizes are positive. Bytes that do not decode throw,
 * which the handler reports as a failure.
 */
package im.getsocial.sdk.core.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import im.getsocial.sdk.core.operation.OperationBase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image, scaled to width x height when both are known.
 */
public class GetImage extends OperationBase {
    private final String url;
    private final int width;
    private final int height;
    public Bitmap bitmap;

    public GetImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void execute() throws Exception {
        byte[] data = read((HttpURLConnection) new URL(url).openConnection());
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (image == null) {
            throw new IOException("not an image: " + url);
        }
        // For example, 64 by 0 keeps the decoded size, while 64 by 64 gives a filtered 64 by 64
        // bitmap whatever the source's aspect ratio.
        bitmap = width > 0 && height > 0 ? Bitmap.createScaledBitmap(image, width, height, true) : image;
    }
}
