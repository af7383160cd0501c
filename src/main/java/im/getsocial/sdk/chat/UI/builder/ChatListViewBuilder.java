/*
 * Supplies the content view for the chat list screen. getContentView creates a ChatList, copies
 * any title stored through setTitle onto it, and delivers it through the callback. When a global
 * action listener is registered, delivery waits for that listener's finalizer, and a declined
 * action delivers null instead of the list.
 */
package im.getsocial.sdk.chat.UI.builder;

import android.content.Context;

import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ViewBuilder;

/**
 * The {@link ChatListViewBuilder} is the builder for {@link ChatList} instances.
 */
public class ChatListViewBuilder extends ViewBuilder
{
    /**
     * Constructor with {@link ChatListViewBuilder}
     */
    public static ChatListViewBuilder construct()
    {
        return new ChatListViewBuilder();
    }

    /**
     * Constructor with {@link ChatListViewBuilder}
     */
    protected ChatListViewBuilder()
    {
    }

    @Override
    public ChatListViewBuilder setTitle(String title)
    {
        // Returning this with the narrowed type lets calls keep chaining on this builder after
        // setTitle.
        super.setTitle(title);
        return this;
    }

    @Override
    protected boolean needsAuthenticatedUser()
    {
        return true;
    }

    @Override
    protected void getContentView(Context context, final OnContentViewListener onContentViewListener)
    {
        final ChatList chatList = new ChatList(context);

        if (getTitle() != null) {
            chatList.setTitle(getTitle());
        }

        // A registered listener can approve or cancel opening the list, and the callback fires
        // only from its finalizer.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.OnActionPerformListener actionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
            actionPerformListener.onActionPerform(GetSocial.GetSocialAction.ActionOpenChatList, new GetSocial.OnActionPerformListener.ActionFinalizer()
            {
                @Override
                public void finalize(boolean shouldPerformAction)
                {
                    if (shouldPerformAction) {
                        onContentViewListener.onContentView(chatList);
                    } else {
                        // Null tells the caller that no view should be shown.
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(chatList);
        }
    }
}
