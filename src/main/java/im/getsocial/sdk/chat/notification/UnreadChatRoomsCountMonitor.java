package im.getsocial.sdk.chat.notification;

import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;

import rx.functions.Action1;

/**
 * Keeps the number of unread private rooms and tells its listeners when it changes. The rooms are
 * discovered each time the connection comes up and recounted on every chat notification.
 */
public class UnreadChatRoomsCountMonitor {
    private static UnreadChatRoomsCountMonitor singleton;

    private final ArrayList<GetSocialChat.OnUnreadConversationsCountChangedListener> listeners = new ArrayList<>();
    /**
     * Held here because ChatManager holds its observers weakly.
     */
    private final ChatManagerObserver chatManagerObserver;
    /**
     * The number the listeners heard last.
     */
    private int number;

    public static synchronized UnreadChatRoomsCountMonitor getInstance() {
        if (singleton == null) {
            singleton = new UnreadChatRoomsCountMonitor();
        }
        return singleton;
    }

    private UnreadChatRoomsCountMonitor() {
        chatManagerObserver = new ChatManagerObserver(true) {
            @Override
            protected void onNotification(String notification, Object... args) {
                recount();
            }
        };
        ChatManager.getInstance().addObserver(chatManagerObserver);
        GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
            @Override
            public void call(GSWAMPClient.ConnectionState connectionState) {
                if (connectionState == GSWAMPClient.ConnectionState.CONNECTED) {
                    ChatManager.getInstance().discoverRooms(new ChatGeneralObserver(true) {
                        @Override
                        protected void onSuccess(Object... args) {
                            recount();
                        }

                        @Override
                        protected void onFailure(String errorMessage) {
                            Log.e(errorMessage);
                        }
                    });
                }
            }
        });
    }

    private void recount() {
        int count = ChatManager.getInstance().getCountUnreadChatRooms();
        if (count != number) {
            number = count;
            for (GetSocialChat.OnUnreadConversationsCountChangedListener listener : new ArrayList<>(listeners)) {
                listener.onUnreadConversationsCountChanged(count);
            }
        }
    }

    public void addListener(GetSocialChat.OnUnreadConversationsCountChangedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(GetSocialChat.OnUnreadConversationsCountChangedListener listener) {
        listeners.remove(listener);
    }

    public int getNumber() {
        return ChatManager.getInstance().getCountUnreadChatRooms();
    }
}
