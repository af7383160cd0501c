/*
 * Applies a configured text style straight to a TextView.
 */
package im.getsocial.sdk.core;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import im.getsocial.sdk.core.configuration.TextStyle;

public final class Utilities {

    private Utilities() {
    }

    public static void setTextStyle(TextView textView, TextStyle textStyle) {
        textView.setTextColor(textStyle.getColor());
        // The style's size is already in pixels, so the unit is pixels and the view adds no
        // scaling.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.getTextSizeInPixels());
        textView.setTypeface(Typeface.DEFAULT, textStyle.isBold() ? Typeface.BOLD : Typeface.NORMAL);
    }
}
