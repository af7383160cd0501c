package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

import im.getsocial.sdk.core.configuration.Configuration;

/**
 * A user's picture; shows the default avatar while it has none.
 */
public class AvatarView extends ImageView {
    private final Path clip = new Path();
    private boolean roundSquare;

    public AvatarView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setBitmap(null);
    }

    public void setRoundSquare(boolean roundSquare) {
        this.roundSquare = roundSquare;
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap != null ? bitmap : Configuration.getInstance().getBitmap("avatar.default-image"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (roundSquare) {
            float radius = Math.min(getWidth(), getHeight()) / 5f;
            clip.reset();
            clip.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.onDraw(canvas);
    }
}
