/*
 * Builds one chat-list entry in code: a 36-unit avatar on the left, the name with the timestamp to
 * its right, the last message below the name, a presence indicator below that, and a divider along
 * the bottom. Sizes, text styles and colours come from the GetSocial configuration. The setters
 * fill the row for each item. setAvatar loads the image asynchronously and uses the avatar's tag
 * to drop results that arrive after the row has been given another avatar.
 */
package im.getsocial.sdk.chat.UI.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetImage;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A row of the chat list showing avatar, name, last message, timestamp and presence.
 */
public class ChatListRow extends RelativeLayout {

    /**
     * View ids that the RelativeLayout rules below use to place siblings relative to each other;
     * they must stay distinct within the row.
     */
    public static final int AVATAR_ID = 100;
    public static final int TAG_ID = 101;
    public static final int LAST_MESSAGE_ID = 102;
    public static final int TIMESTAMP_ID = 103;
    public static final int PRESENCE_PANEL_ID = 104;

    private AvatarView avatar;
    private TextView tag;
    private TextView lastMessage;
    private TextView timeStamp;
    private PresenceView presenceView;

    /**
     * constructs the ChatListRow
     *
     * @param context the view's context
     */
    public ChatListRow(Context context) {
        super(context);

        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

        // The avatar is a 36 by 36 square scaled by the configuration, with a 10-unit margin on
        // every side.
        LayoutParams lp = new LayoutParams(GetSocial.getConfiguration().scaleHardcodedValue(36), GetSocial.getConfiguration().scaleHardcodedValue(36));
        lp.setMargins(GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10), GetSocial.getConfiguration().scaleHardcodedValue(10));
        avatar = new AvatarView(context);
        avatar.setId(AVATAR_ID);
        avatar.setLayoutParams(lp);
        avatar.setRoundSquare(true);
        addView(avatar);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        // This rule refers to the timestamp, which is added later; RelativeLayout resolves rules
        // at layout time, so the order of addView calls does not matter. The rule keeps a long
        // name from running under the timestamp.
        lp.addRule(RelativeLayout.LEFT_OF, TIMESTAMP_ID);
        lp.topMargin = GetSocial.getConfiguration().scaleHardcodedValue(10);
        tag = new TextView(context);
        tag.setId(TAG_ID);
        tag.setLayoutParams(lp);
        tag.setMaxLines(1);
        Utilities.setTextStyle(tag, GetSocial.getConfiguration().getTextStyle("entity-name.text-style"));
        addView(tag);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        lp.addRule(RelativeLayout.BELOW, TAG_ID);
        lastMessage = new TextView(context);
        Utilities.setTextStyle(lastMessage, GetSocial.getConfiguration().getTextStyle("content.text-style"));
        lastMessage.setId(LAST_MESSAGE_ID);
        lastMessage.setLayoutParams(lp);
        lastMessage.setIncludeFontPadding(false);
        // The message is held to one line and cut with an ellipsis at the end, so long messages
        // never grow the row's height.
        lastMessage.setSingleLine();
        lastMessage.setEllipsize(TextUtils.TruncateAt.END);
        lastMessage.setContentDescription("Last Message");
        addView(lastMessage);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The timestamp is pinned to the right edge with its own margins, and the name is laid out
        // to its left.
        lp.topMargin = GetSocial.getConfiguration().scaleHardcodedValue(16);
        lp.rightMargin = GetSocial.getConfiguration().scaleHardcodedValue(10);
        timeStamp = new TextView(context);
        Utilities.setTextStyle(timeStamp, GetSocial.getConfiguration().getTextStyle("timestamp.text-style"));
        timeStamp.setId(TIMESTAMP_ID);
        timeStamp.setLayoutParams(lp);
        timeStamp.setContentDescription("Time Stamp");
        addView(timeStamp);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, AVATAR_ID);
        lp.addRule(RelativeLayout.BELOW, LAST_MESSAGE_ID);
        lp.bottomMargin = GetSocial.getConfiguration().scaleHardcodedValue(10);
        presenceView = new PresenceView(context);
        presenceView.setLayoutParams(lp);
        presenceView.setId(PRESENCE_PANEL_ID);
        addView(presenceView);

        // The divider's height and colour come from configuration, and ALIGN_PARENT_BOTTOM places
        // it on the row's bottom edge.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, GetSocial.getConfiguration().getDimension("divider.height"));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        View divider = new View(getContext());
        divider.setLayoutParams(params);
        divider.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
        addView(divider);
    }

    /**
     * Sets the user's name
     *
     * @param username the name
     */
    public void setUsername(String username) {
        tag.setText(username);
    }

    /**
     * Sets the last message
     *
     * @param lastMessage the last message
     */
    public void setLastMessage(String lastMessage) {
        this.lastMessage.setText(lastMessage);
    }

    /**
     * Sets the date of the last message
     *
     * @param date the date, or -1 if unknown
     */
    public void setDate(long date) {
        // -1 marks an unknown date and clears any text left from an earlier use of the row.
        if (date == -1L) {
            timeStamp.setText("");

        } else {
            // Both times become whole day numbers by integer division of epoch milliseconds by
            // 86,400,000, so days are counted in UTC, not the device's time zone. Example: with
            // now at day 19,000 and then at day 18,999, offset is 1 and the yesterday string is
            // shown. Offset 0 shows hours and minutes. Any other offset, including the negative
            // offset of a future date, shows day and month.
            long now = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
            long then = date / (1000 * 60 * 60 * 24);
            long offset = now - then;
            if (offset == 0) {
                timeStamp.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(date)));

            } else if (offset == 1) {
                timeStamp.setText(Localisation.getLanguageStrings().TimestampYesterday);

            } else {
                timeStamp.setText(new SimpleDateFormat("d LLL", Locale.getDefault()).format(new Date(date)));
            }
        }
    }

    /**
     * Sets the user's avatar
     *
     * @param avatarUrl the user's avatar url
     */
    public void setAvatar(String avatarUrl) {
        // Empty or null urls load nothing and show the default avatar.
        if (!TextUtils.isEmpty(avatarUrl)) {
            // The request is sized from the avatar's current width and height, which are 0 until
            // the row has been laid out.
            GetImage getImage = new GetImage(avatarUrl, avatar.getWidth(), avatar.getHeight());
            OperationObserver operationObserver = new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    // ignore results of requests superseded by a later setAvatar call
                    if (avatar.getTag() == this) {
                        avatar.setBitmap(((GetImage) operation).bitmap);
                    }
                }

                // A failed load leaves whatever bitmap the avatar already shows.
                @Override
                protected void onFailure(OperationBase operation) {
                }
            };
            getImage.setObserver(operationObserver);
            // The tag is set before sending, so the identity check in onSuccess already recognises
            // this observer whenever the result arrives. A later call replaces the tag, and this
            // observer's result is then dropped.
            avatar.setTag(operationObserver);

            OperationHandler.getInstance().sendOperation(getImage);
        } else {
            // Clearing the tag makes any pending request fail the identity check, so a late image
            // cannot replace the cleared avatar.
            avatar.setTag(null);
            avatar.setBitmap(null);
        }
    }

    /**
     * Sets the user's presence
     *
     * @param status the user's presence
     */
    public void setPresence(InternalUser.PresenceType status) {
        presenceView.setPresence(status);
    }

    /**
     * Sets the avatar's click listener
     *
     * @param avatarClickListener the avatar's click listener
     */
    public void setAvatarClickListener(OnClickListener avatarClickListener) {
        avatar.setOnClickListener(avatarClickListener);
    }
}
