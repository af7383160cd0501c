/*
 * Builds styled text by appending pieces to whatever the view already shows, each piece getting
 * its own colour span, pixel size span and optional bold span; clear() empties the text so the
 * next piece starts a fresh run.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import im.getsocial.sdk.core.configuration.TextStyle;

/**
 * A TextView whose text is built from pieces, each in its own style.
 */
public class MultiTextView extends TextView {

    public MultiTextView(Context context) {
        super(context);
    }

    public void clear() {
        setText("");
    }

    public void addText(String text, TextStyle textStyle) {
        // Copies the current text together with its spans, so earlier pieces keep their styles;
        // start and end bound only the new piece, e.g. "ab" then "cde" gives the new spans the
        // range 2 to 5.
        SpannableStringBuilder builder = new SpannableStringBuilder(getText());
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        builder.setSpan(new ForegroundColorSpan(textStyle.getColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(textStyle.getTextSizeInPixels()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (textStyle.isBold()) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(builder);
    }
}
