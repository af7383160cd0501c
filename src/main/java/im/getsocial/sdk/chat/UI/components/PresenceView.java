/*
 * Shows a user's online or offline presence as a small badge image with a label to its right. The
 * constructor lays out both children in a RelativeLayout. The text view is anchored to the right
 * of the image by view id, and both are centred vertically. setPresence then pulls the matching
 * text style and badge drawable from the GetSocial configuration. It resizes the badge to track
 * the text size and sets the label from InternalUser.Presence.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.TextStyle;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class PresenceView extends RelativeLayout {
    /**
     * Starting badge edge, scaled by the configuration. setPresence replaces it whenever a text
     * style was chosen.
     */
    private static final int BADGE_SIZE = GetSocial.getConfiguration().scaleHardcodedValue(4);
    /**
     * Fixed ids so that RIGHT_OF on the text view's layout params can refer to the image view
     * inside this layout.
     */
    private static final int ID_PRESENCE_IMAGE_VIEW = 10;
    private static final int ID_PRESENCE_TEXT_VIEW = 11;
    private ImageView presenceImageView;
    private TextView presenceTextView;

    public PresenceView(Context context) {
        super(context);
        presenceImageView = new ImageView(context);
        presenceTextView = new TextView(context);

        RelativeLayout.LayoutParams imageLayoutParams = new LayoutParams(BADGE_SIZE, BADGE_SIZE);
        imageLayoutParams.addRule(CENTER_VERTICAL);
        presenceImageView.setLayoutParams(imageLayoutParams);
        presenceImageView.setId(ID_PRESENCE_IMAGE_VIEW);
        addView(presenceImageView);

        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_VERTICAL);
        presenceTextView.setId(ID_PRESENCE_TEXT_VIEW);
        layoutParams.addRule(RIGHT_OF, ID_PRESENCE_IMAGE_VIEW);
        layoutParams.leftMargin = GetSocial.getConfiguration().scaleHardcodedValue(3);
        presenceTextView.setLayoutParams(layoutParams);
        // Turning off font padding keeps the text box close to glyph height, so CENTER_VERTICAL
        // lines the label up with the small badge.
        presenceTextView.setIncludeFontPadding(false);


        addView(presenceTextView);
    }

    public void setPresence(InternalUser.PresenceType presence) {
        TextStyle presenceTextStyle = null;
        Drawable presenceDrawable;

        // Only ONLINE and OFFLINE pick a style and drawable. For any other value, the previous
        // style, image and badge size stay, and presenceTextStyle remains null.
        switch (presence) {
            case ONLINE:
                presenceTextStyle = GetSocial.getConfiguration().getTextStyle("presence-online.text-style");
                presenceDrawable = GetSocial.getConfiguration().getDrawable("presence-online.bg-image");

                Utilities.setTextStyle(presenceTextView,presenceTextStyle);
                presenceImageView.setImageDrawable(presenceDrawable);
                break;
            case OFFLINE:
                presenceTextStyle = GetSocial.getConfiguration().getTextStyle("presence-offline.text-style");
                presenceDrawable = GetSocial.getConfiguration().getDrawable("presence-offline.bg-image");

                Utilities.setTextStyle(presenceTextView,presenceTextStyle);
                presenceImageView.setImageDrawable(presenceDrawable);
                break;
        }

        if (presenceTextStyle != null) {
            // The badge is a square 70% of the label's pixel text size, e.g. 20 px text gives
            // (int) 14.0 = 14 px. The new params must repeat CENTER_VERTICAL because they replace
            // the old ones.
            final int badgeSize = (int) (presenceTextStyle.getTextSizeInPixels() * 0.7);
            final RelativeLayout.LayoutParams layoutParams = new LayoutParams(badgeSize, badgeSize);
            layoutParams.addRule(CENTER_VERTICAL);
            presenceImageView.setLayoutParams(layoutParams);
        }

        // The label text is set for every presence value, including ones the switch skipped.
        String presenceText = InternalUser.Presence.getPresenceText(presence);
        presenceTextView.setText(presenceText);

    }
}
