package im.getsocial.sdk.core.UI.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import im.getsocial.sdk.core.configuration.Configuration;

/**
 * Draws an image stretched to its bounds, keeping the corners and edges given by the cap
 * insets: the corners are drawn unstretched, the edges stretch along one axis, the centre along
 * both.
 */
public class NinePatchDrawable extends Drawable {
    private final Bitmap bitmap;
    /** cap insets in pixels on screen */
    private final Rect caps;
    private final float density;
    /**
     * Filtering smooths the stretched patches.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private NinePatchDrawable(Bitmap bitmap, Rect caps, float density) {
        this.bitmap = bitmap;
        this.caps = caps;
        this.density = density;
    }

    /**
     * The insets come in screen pixels; the density turns them back into image pixels when
     * drawing.
     */
    public static NinePatchDrawable createNinePatchWithCapInsets(Resources resources, Configuration configuration, String imageKey, String insetsKey) {
        return new NinePatchDrawable(configuration.getBitmap(imageKey), configuration.getInsets(insetsKey), resources.getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // the image is drawn at medium density, so its caps are the screen caps divided by the density
        int[] sourceX = {0, Math.min(width, Math.round(caps.left / density)), Math.max(0, width - Math.round(caps.right / density)), width};
        // Like the columns, the rows are clamped to the image, so caps larger than the image never
        // give source edges out of range.
        int[] sourceY = {0, Math.min(height, Math.round(caps.top / density)), Math.max(0, height - Math.round(caps.bottom / density)), height};
        // A 30-pixel-wide image with 20-pixel caps at density 2 and bounds 0–200 gives source
        // columns 0, 10, 20, 30 and target columns 0, 20, 180, 200.
        int[] targetX = {bounds.left, bounds.left + caps.left, bounds.right - caps.right, bounds.right};
        int[] targetY = {bounds.top, bounds.top + caps.top, bounds.bottom - caps.bottom, bounds.bottom};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // A patch that is empty in the image or on screen is skipped, such as the middle
                // column when the caps are wider than the bounds.
                if (sourceX[i] < sourceX[i + 1] && sourceY[j] < sourceY[j + 1] && targetX[i] < targetX[i + 1] && targetY[j] < targetY[j + 1]) {
                    canvas.drawBitmap(bitmap, new Rect(sourceX[i], sourceY[j], sourceX[i + 1], sourceY[j + 1]),
                            new Rect(targetX[i], targetY[j], targetX[i + 1], targetY[j + 1]), paint);
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the image holds.
        return PixelFormat.TRANSLUCENT;
    }
}
