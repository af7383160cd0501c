package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;

/**
 * A placeholder: an image, a title and a text, centred.
 */
public class EmptyView extends LinearLayout {
    private final ImageView image;
    private final TextView title;
    private final TextView text;

    public EmptyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        image = new ImageView(context);
        addView(image);
        title = addLabel(context, "entity-name.text-style");
        text = addLabel(context, "content.text-style");
    }

    private TextView addLabel(Context context, String styleKey) {
        TextView label = new TextView(context);
        int padding = Configuration.getInstance().scaleHardcodedValue(8);
        label.setPadding(padding, padding, padding, 0);
        label.setGravity(Gravity.CENTER);
        Utilities.setTextStyle(label, Configuration.getInstance().getTextStyle(styleKey));
        addView(label);
        return label;
    }

    public void setEmptyImage(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    public void setEmptyTitle(String title) {
        this.title.setText(title);
    }

    public void setEmptyText(String text) {
        this.text.setText(text);
    }
}
