/*
 * Builds one chat message row in code: an avatar, a frame holding the message bubble, and a date
 * line. updateMessageView switches the row between two styles: right-aligned own messages with no
 * avatar, and left-aligned messages with the avatar beside the bubble. It skips the work when
 * ownership is unchanged since the last call. setMessage, setDate and setAvatar fill the content,
 * and setAvatar shows a default image while the real one loads and uses the avatar's tag to drop
 * stale results.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.drawable.NinePatchDrawable;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetImage;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.CompatibilityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The ChatRow is the view containing an avatar and a message
 */
public class ChatRow extends RelativeLayout {

    /**
     * Ids used by RelativeLayout rules. ID_MESSAGE is given to both the frame and the text view
     * inside it, but rules in this row only reach direct children, so they resolve to the frame.
     */
    private static final int ID_AVATAR = 1;
    private static final int ID_MESSAGE = 2;
    private static final int ID_DATE = 3;
    /**
     * Loaded once when the class is initialised, so the configuration must be available before the
     * first ChatRow is created.
     */
    private static final Bitmap DEFAULT_AVATAR = GetSocial.getConfiguration().getBitmap("avatar.default-image");

    /**
     * False until updateMessageView first runs, so the first call always applies one of the two
     * styles; afterwards isMine holds the ownership last applied.
     */
    private boolean isMineWasCalled;
    private boolean isMine;
    private AvatarView avatar;
    private TextView messageTextView;
    private TextView dateView;
    private FrameLayout frameLayout;

    /**
     * Constructs the chat row with a given context
     *
     * @param context the view's context
     */
    public ChatRow(Context context) {
        super(context);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        LayoutParams lp = new LayoutParams(GetSocial.getConfiguration().scaleHardcodedValue(36), GetSocial.getConfiguration().scaleHardcodedValue(36));
        lp.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(10), 0, 0, 0);
        // Keeps the avatar level with the bottom of the message frame.
        lp.addRule(ALIGN_BOTTOM, ID_MESSAGE);
        avatar = new AvatarView(context);
        avatar.setId(ID_AVATAR);
        avatar.setLayoutParams(lp);
        avatar.setRoundSquare(true);
        addView(avatar);

        frameLayout = new FrameLayout(getContext());
        frameLayout.setId(ID_MESSAGE);
        // The frame reuses the avatar's params object, so it starts with the same 36-unit size and
        // rule until updateMessageView gives it its own params.
        frameLayout.setLayoutParams(lp);
        addView(frameLayout);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(5));
        lp.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
        messageTextView = new TextView(context);
        Utilities.setTextStyle(messageTextView, GetSocial.getConfiguration().getTextStyle("content.text-style"));
        messageTextView.setId(ID_MESSAGE);
        messageTextView.setLayoutParams(lp);
        frameLayout.addView(messageTextView);

        dateView = new TextView(context);
        Utilities.setTextStyle(dateView, GetSocial.getConfiguration().getTextStyle("timestamp.text-style"));
        dateView.setId(ID_DATE);
        dateView.setPadding(GetSocial.getConfiguration().scaleHardcodedValue(1), GetSocial.getConfiguration().scaleHardcodedValue(1), GetSocial.getConfiguration().scaleHardcodedValue(1), GetSocial.getConfiguration().scaleHardcodedValue(1));
        // Added without layout params of its own; updateMessageView places it under the bubble.
        addView(dateView);
    }

    /**
     * Update the message's content and style
     *
     * @param isMine the user's ownership of the message
     */
    public void updateMessageView(boolean isMine) {

        // Example trace: a first call with true takes this branch. A second call with true finds
        // isMineWasCalled set and this.isMine already true, so neither branch runs and the styling
        // is left as is. A following call with false takes the other branch.
        if (!isMineWasCalled && isMine ||
                (!this.isMine && isMine)) { //my message

            setGravity(Gravity.RIGHT);

            NinePatchDrawable npd = NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), "my-chat-message.bg-image-normal", "my-chat-message.bg-image-normal-insets");
            CompatibilityManager.viewSetBackground(messageTextView, npd);

            Rect rect = GetSocial.getConfiguration().getInsets("my-chat-message.text-insets");
            messageTextView.setPadding(rect.left, rect.top, rect.right, rect.bottom);

            Utilities.setTextStyle(messageTextView, GetSocial.getConfiguration().getTextStyle("my-chat-message.text-style"));

            // The avatar is hidden and its bitmap dropped. Switching back to the other style makes
            // it visible again but restores no image, so setAvatar is needed afterward.
            avatar.setVisibility(GONE);
            avatar.setBitmap(null);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(8), GetSocial.getConfiguration().scaleHardcodedValue(4), GetSocial.getConfiguration().scaleHardcodedValue(8), 0);
            lp.addRule(ALIGN_PARENT_RIGHT);
            frameLayout.setLayoutParams(lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(12), GetSocial.getConfiguration().scaleHardcodedValue(2), GetSocial.getConfiguration().scaleHardcodedValue(8), GetSocial.getConfiguration().scaleHardcodedValue(4));
            lp.addRule(ALIGN_PARENT_RIGHT);
            // The date sits under the bubble with their right edges aligned.
            lp.addRule(BELOW, ID_MESSAGE);
            lp.addRule(ALIGN_RIGHT, ID_MESSAGE);
            dateView.setLayoutParams(lp);

        } else if ((!isMineWasCalled && !isMine) ||
                (this.isMine && !isMine)) { //their message

            setGravity(Gravity.LEFT);

            NinePatchDrawable npd = NinePatchDrawable.createNinePatchWithCapInsets(getResources(), GetSocial.getConfiguration(), "their-chat-message.bg-image-normal", "their-chat-message.bg-image-normal-insets");
            CompatibilityManager.viewSetBackground(messageTextView, npd);

            Rect rect = GetSocial.getConfiguration().getInsets("their-chat-message.text-insets");
            messageTextView.setPadding(rect.left, rect.top, rect.right, rect.bottom);
            Utilities.setTextStyle(messageTextView, GetSocial.getConfiguration().getTextStyle("their-chat-message.text-style"));

            avatar.setVisibility(VISIBLE);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(8), GetSocial.getConfiguration().scaleHardcodedValue(4), GetSocial.getConfiguration().scaleHardcodedValue(8), 0);
            lp.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
            frameLayout.setLayoutParams(lp);

            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(8), GetSocial.getConfiguration().scaleHardcodedValue(2), GetSocial.getConfiguration().scaleHardcodedValue(12), GetSocial.getConfiguration().scaleHardcodedValue(4));
            lp.addRule(RelativeLayout.RIGHT_OF, ID_AVATAR);
            lp.addRule(BELOW, ID_MESSAGE);
            // Mirrors the own-message case: the date sits under the bubble, aligned to its left
            // edge.
            lp.addRule(ALIGN_LEFT, ID_MESSAGE);
            dateView.setLayoutParams(lp);
        }

        // Recorded after styling so the next call can compare against it.
        isMineWasCalled = true;
        this.isMine = isMine;
        // Needed because the children's layout params were replaced.
        requestLayout();
    }

    /**
     * Sets the user's avatar and loads the image
     *
     * @param url the url of the user's avatar
     */
    public void setAvatar(String url) {
        // The default image shows while loading and stays if the request fails, since onFailure
        // does nothing.
        avatar.setBitmap(DEFAULT_AVATAR);

        // The size comes from the avatar's current width and height, which are 0 before the row is
        // laid out.
        GetImage getImage = new GetImage(url, avatar.getWidth(), avatar.getHeight());
        OperationObserver obs = new OperationObserver(true) {

            @Override
            protected void onSuccess(OperationBase operation) {
                // ignore results of requests superseded by a later setAvatar call
                if (avatar.getTag() == this) {
                    avatar.setBitmap(((GetImage) operation).bitmap);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
            }
        };
        getImage.setObserver(obs);
        // The tag is set before sending, so onSuccess accepts this request's bitmap only while no
        // later setAvatar call has replaced the tag.
        avatar.setTag(obs);

        OperationHandler.getInstance().sendOperation(getImage);
    }

    /**
     * Sets the message content
     *
     * @param message the message
     */
    public void setMessage(ChatMessage message) {

        messageTextView.setVisibility(VISIBLE);

        // Only TEXT messages change the text; other types leave the text view's current content as
        // it was.
        if (message.getType().equals(ChatMessage.MessageType.TEXT)) {
            ChatMessage.TextContent textContent = (ChatMessage.TextContent) message.getContent();
            setText(textContent.getMessage());
        }
    }

    /**
     * Sets the user's name and date the message was sent
     *
     * @param name the user's name
     * @param date the date of the message
     */
    public void setDate(String name, long date) {

        // Days are whole numbers from dividing epoch milliseconds by 86,400,000, so the comparison
        // uses UTC day boundaries.
        long now = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        long then = date / (1000 * 60 * 60 * 24);
        long offset = now - then;

        String dateString;
        if (offset == 0) {
            dateString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(date));

        } else if (offset == 1) {
            // Example: a message from yesterday at 14:05 gives "14:05, " followed by a space and
            // the localised yesterday string.
            dateString = new SimpleDateFormat("HH:mm, ", Locale.getDefault()).format(new Date(date)) + " " + Localisation.getLanguageStrings().ChatViewTimestampYesterday;

        } else {
            // Older or future dates give, for example, "14:05, 5 Mar", with the month in the
            // default locale's short form.
            dateString = new SimpleDateFormat("HH:mm, d LLL", Locale.getDefault()).format(new Date(date));
        }

        // Without a name only the date string is shown; otherwise the name, a comma and a space
        // come first.
        if (name == null) {
            dateView.setText(dateString);

        } else {
            dateView.setText(name + ", " + dateString);
        }
    }

    /** sets the message content */
    private void setText(String value) {
        messageTextView.setText(value);
    }

    /** Sets the click listener to the avatar */
    public void setAvatarClickListener(OnClickListener listener) {
        avatar.setOnClickListener(listener);
    }

    /** sets the long click listener to the avatar */
    public void setAvatarLongClickListener(OnLongClickListener listener) {
        avatar.setOnLongClickListener(listener);
    }
}
