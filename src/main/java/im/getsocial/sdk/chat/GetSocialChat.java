package im.getsocial.sdk.chat;

import im.getsocial.sdk.chat.UI.builder.ChatListViewBuilder;
import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.chat.notification.UnreadChatRoomsCountMonitor;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.resources.entities.AuthGame;

public class GetSocialChat {

  public interface OnUnreadConversationsCountChangedListener {
    void onUnreadConversationsCountChanged(int count);
  }

  private static GetSocialChat singleton;
  private OnUnreadConversationsCountChangedListener onUnreadConversationsCountChangedListener;

  public static GetSocialChat getInstance() {
    if (singleton == null) {
      synchronized (GetSocialChat.class) {
        if (singleton == null) {
          singleton = new GetSocialChat();
        }
      }
    }
    return singleton;
  }

  private GetSocialChat() {
    GetSocialChat.singleton = this;
  }

  public boolean isEnabled() {
    if (Session.getInstance().isAppInSession()) {
      AuthGame game = Session.getInstance().get(Session.Entity.Type.APP).getResource();
      return game.isChatEnabled();
    }
    return false;
  }

  public ChatListViewBuilder createChatListView() {
    return ChatListViewBuilder.construct();
  }

  public ChatViewBuilder createChatViewForUserId(String userId) {
    return ChatViewBuilder.constructWithUserId(userId);
  }

  public ChatViewBuilder createChatViewForUserIdOnProvider(String userId, String provider) {
    return ChatViewBuilder.constructWithUserIdAndProviderId(userId, provider);
  }

  public ChatViewBuilder createChatViewForConversationId(String conversationId) {
    return ChatViewBuilder.constructWithChatRoomId(conversationId);
  }

  public ChatViewBuilder createChatViewForRoomName(String roomName) {
    return ChatViewBuilder.constructWithRoomName(roomName);
  }

  public void setOnUnreadConversationsCountChangedListener(OnUnreadConversationsCountChangedListener listener) {
    if (this.onUnreadConversationsCountChangedListener != null) {
      UnreadChatRoomsCountMonitor.getInstance().removeListener(this.onUnreadConversationsCountChangedListener);
    }
    this.onUnreadConversationsCountChangedListener = listener;
    UnreadChatRoomsCountMonitor.getInstance().addListener(onUnreadConversationsCountChangedListener);
  }

  public int getUnreadConversationsCount() {
    return UnreadChatRoomsCountMonitor.getInstance().getNumber();
  }
}
