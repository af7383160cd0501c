/*
 * Supplies the content view for a single chat. A chat is private when opened with a user
 * (optionally on a provider) or by conversation id, and public when opened by room name. Each
 * factory method fills one or two identifier fields, and onSerialize and onDeserialize save and
 * restore them under fixed JSON keys. getContentView picks the Chat constructor from whichever
 * field is set, then delivers the view directly or after a global action listener approves it.
 */
package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.UI.content.Chat;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * The {@link ChatViewBuilder} is the builder for {@link Chat} instances.
 */
public class ChatViewBuilder extends ViewBuilder
{
    /**
     * Identifiers filled by the factory methods; getContentView uses the first non-null one in the
     * order providerId, userId, chatRoomTopic, roomName.
     */
    private String userId;
    private String providerId;
    private String chatRoomTopic;
    private String roomName;
    /**
     * Set afresh on every getContentView call; it is false only for the room-name chat and chooses
     * the reported action.
     */
    private boolean isPrivateChat;

    /**
     * Constructor with user id
     *
     * @param userId the user id
     *
     * @return the built view
     */
    public static ChatViewBuilder constructWithUserId(String userId)
    {
        ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
        chatViewBuilder.userId = userId;
        return chatViewBuilder;
    }

    /**
     * Constructor with user id and provider id
     *
     * @param userId     the user id
     * @param providerId the provider id
     *
     * @return the built view
     */
    public static ChatViewBuilder constructWithUserIdAndProviderId(String userId, String providerId)
    {
        ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
        chatViewBuilder.userId = userId;
        chatViewBuilder.providerId = providerId;
        return chatViewBuilder;
    }

    /**
     * Constructor with chat room id
     *
     * @param chatRoomId the chat room id
     *
     * @return the built view
     */
    public static ChatViewBuilder constructWithChatRoomId(String chatRoomId)
    {
        ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
        // The chat room id is kept in chatRoomTopic and later passed to
        // Chat.constructWithChatRoomTopic.
        chatViewBuilder.chatRoomTopic = chatRoomId;
        return chatViewBuilder;
    }

    /**
     * Constructor with room name
     *
     * @param roomName the room name
     *
     * @return the built view
     */
    public static ChatViewBuilder constructWithRoomName(String roomName)
    {
        ChatViewBuilder chatViewBuilder = new ChatViewBuilder();
        chatViewBuilder.roomName = roomName;
        return chatViewBuilder;
    }

    /**
     * Constructor with {@link ChatViewBuilder}
     */
    protected ChatViewBuilder()
    {
    }

    @Override
    public ChatViewBuilder setTitle(String title)
    {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onSerialize(JsonObject jsonObject) throws SerialisingException
    {
        super.onSerialize(jsonObject);

        // The keys "provider" and "conversationId" differ from the field names, and onDeserialize
        // must read the same keys so a restored builder opens the same chat.
        GsonHelper.putOptProperty(jsonObject, "userId", userId);
        GsonHelper.putOptProperty(jsonObject, "provider", providerId);
        GsonHelper.putOptProperty(jsonObject, "conversationId", chatRoomTopic);
        GsonHelper.putOptProperty(jsonObject, "roomName", roomName);
    }

    @Override
    public void onDeserialize(JsonObject jsonObject)
    {
        super.onDeserialize(jsonObject);

        // A missing key yields null, so the restored builder takes the getContentView branch that
        // matches whichever fields were saved.
        userId = GsonHelper.asString(jsonObject.get("userId"), null);
        providerId = GsonHelper.asString(jsonObject.get("provider"), null);
        chatRoomTopic = GsonHelper.asString(jsonObject.get("conversationId"), null);
        roomName = GsonHelper.asString(jsonObject.get("roomName"), null);
    }

    @Override
    protected boolean needsAuthenticatedUser()
    {
        return true;
    }

    @Override
    protected void getContentView(Context context, final OnContentViewListener onContentViewListener)
    {
        isPrivateChat = true;

        final Chat chat;

        // providerId is checked first, so a builder from constructWithUserIdAndProviderId("u1",
        // "p1") takes this branch even though userId is also set.
        if (providerId != null) {
            chat = Chat.constructWithUserIdAndProviderId(context, userId, providerId);
        } else if (userId != null) {
            chat = Chat.constructWithUserId(context, userId);
        } else if (chatRoomTopic != null) {
            chat = Chat.constructWithChatRoomTopic(context, chatRoomTopic);
        } else if (roomName != null) {
            isPrivateChat = false;
            chat = Chat.constructForRoomName(context, roomName);
            // The title is applied only to the room-name chat; the private-chat branches ignore
            // it.
            if (getTitle() != null) {
                chat.setTitle(getTitle());
            }
        } else {
            // With no identifier set there is nothing to open, so null is delivered and the action
            // listener is never asked.
            onContentViewListener.onContentView(null);
            return;
        }

        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            final GetSocial.OnActionPerformListener actionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
            // Example: a builder made by constructWithRoomName reports ActionOpenPublicChat, and
            // every other branch reports ActionOpenPrivateChat.
            GetSocial.GetSocialAction action = isPrivateChat ? GetSocial.GetSocialAction.ActionOpenPrivateChat : GetSocial.GetSocialAction.ActionOpenPublicChat;
            actionPerformListener.onActionPerform(action, new GetSocial.OnActionPerformListener.ActionFinalizer()
            {
                @Override
                public void finalize(boolean shouldPerformAction)
                {
                    if (shouldPerformAction) {
                        onContentViewListener.onContentView(chat);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(chat);
        }
    }
}
