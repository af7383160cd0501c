/*
 * Keeps the signed-in user's chat state on the client and drives it through RPC calls, publishes
 * and topic subscriptions on the shared GSWAMPClient. The single lazily created instance registers
 * two things when it is built: a connection-state handler that empties the subscribed list on
 * disconnect, and a listener for incoming requests that fetches, lists and joins rooms with new
 * messages. chatRooms holds the known rooms, with added or moved rooms at the front, and
 * subscribedRooms tracks the topics this client listens on. Sending to a topic the client is not
 * subscribed to first joins the room, which subscribes, and then publishes. Changes reach
 * ChatManagerObserver instances as named notifications held through weak references.
 */
package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.communication.wamp.WAMPResultListener;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import rx.functions.Action1;

public class ChatManager {
    private static final String TAG = ChatManager.class.getSimpleName();

    /**
     * Procedure names passed to GSWAMPClient.callRPC. RPC_UNSUBSCRIBE serves both leaveRoom, which
     * sends the current user, and removeUserFromChatRoom, which sends another user.
     */
    public static final class RPC {
        public static final String RPC_DISCOVER = "/chat/discovery";
        public static final String RPC_HISTORY = "/chat/get_history";
        public static final String RPC_MARK_ROOM_AS_READ = "/chat/update_ts";
        public static final String RPC_JOIN_ROOM = "/chat/subscribe";
        public static final String RPC_UNSUBSCRIBE = "/chat/leave_room";
        public static final String RPC_MUTE = "/chat/mute";
        public static final String RPC_UNMUTE = "/chat/unmute";
        public static final String RPC_CHANGE_PRESENCE = "/chat/change_presence";
        public static final String RPC_ROOM_INFO = "/chat/room_info";
        public static final String RPC_CHARON_PRESENCE = "charon.presence";
    };

    /**
     * Compared only with the integer "status" field of the remove-user reply.
     */
    public static final class StatusCode {
        public static final int SUCCESS = 200;
    };

    /**
     * Notification names passed to triggerNotification and handed to observers unchanged. Several
     * values differ from their constant names, such as the extra "Chat" prefix, so observers
     * should compare against these constants and not against literals.
     */
    public static final String ChatNewChatRoomAddedNotification = "ChatNewChatRoomAddedNotification";
    public static final String ChatRoomListChangedNotification = "ChatChatRoomListChangedNotification";
    public static final String ChatRoomUnreadStatusDidChangeNotification = "ChatChatRoomUnreadStatusDidChangeNotification";
    public static final String ChatRoomDeletedNotification = "ChatChatRoomDeletedNotification";
    public static final String ChatDidReceiveMessageNotification = "ChatDidReceiveMessageNotification";

    /**
     * Used by createChatRoomForUser to build the placeholder topic "p:DEFAULT_TOPIC", which the
     * server's topic replaces on the first successful join.
     */
    private static final String DEFAULT_TOPIC = "DEFAULT_TOPIC";
    private static final String DEFAULT_GLOBAL_TOPIC = "global";

    /**
     * Written as the "timeout" field of every status message built by sendStatusMessage.
     */
    private static final int STATUS_MESSAGE_TIMEOUT = 2;

    /**
     * Known rooms. addChatRoom and moveChatRoomToTop insert at index 0, discoverRooms replaces the
     * whole list with the server's list, and cleanUp empties it.
     */
    private ArrayList<ChatRoom> chatRooms = new ArrayList<>();
    /**
     * Rooms this client has subscribed to through subscribeForRoom, matched by topic and not by
     * identity. It is emptied on DISCONNECTED, so later joins go back to the server and subscribe
     * again.
     */
    private ArrayList<ChatRoom> subscribedRooms = new ArrayList<>();
    /**
     * Observers are held weakly; triggerNotification drops the references whose targets were
     * collected.
     */
    private ArrayList<WeakReference<ChatManagerObserver>> observers = new ArrayList<>();

    /**
     * Double-checked creation. The first call builds the instance, and that attaches its listeners
     * to GSWAMPClient.
     */
    public static ChatManager getInstance() {
        if (singleton == null) {
            synchronized (ChatManager.class) {
                if (singleton == null) {
                    singleton = new ChatManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Both registrations reach GSWAMPClient.getInstance(), so building this manager also obtains
     * that client.
     */
    private ChatManager() {
        registerForConnectionChanges();
        registerForReceivingMessages();
    }

    /**
     * Duplicates are not checked. An observer added twice is notified twice per event, while
     * removeObserver drops every entry for it.
     */
    public void addObserver(final ChatManagerObserver observer) {
        observers.add(new WeakReference<>(observer));
    }

    public void removeObserver(final ChatManagerObserver observer) {
        for (Iterator<WeakReference<ChatManagerObserver>> iterator = observers.iterator(); iterator.hasNext(); ) {
            WeakReference<ChatManagerObserver> weakObserver = iterator.next();
            // Compares by identity. Cleared references are skipped here and pruned on the next
            // notification.
            if (weakObserver.get() != null && weakObserver.get() == observer) {
                iterator.remove();
            }
        }
    }

    /**
     * Sends empty kwargs. The observer must be non-null because both callbacks use it directly.
     */
    public void discoverRooms(final ChatGeneralObserver observer) {
        JsonObject argumentsKw = new JsonObject();
        Log.d(TAG, RPC.RPC_DISCOVER + " -" + argumentsKw);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_DISCOVER, argumentsKw, new WAMPResultListener(true) {

            @Override
            public void onSuccess(JsonObject argumentsKw) {
                ArrayList<ChatRoom> allChatRooms = new ArrayList<>();

                // The reply must carry a "data" array, and each element becomes a ChatRoom through
                // fromJson.
                JsonArray dataJsonNode = argumentsKw.get("data").getAsJsonArray();
                for (JsonElement node : dataJsonNode) {
                    allChatRooms.add(ChatRoom.fromJson(node.getAsJsonObject()));
                }

                // Replaces the local list, so rooms created only locally by createChatRoomForUser
                // are gone unless the server returns them. No notification fires; only the
                // observer receives the new list.
                chatRooms.clear();
                chatRooms.addAll(allChatRooms);

                observer.callOnSuccess(allChatRooms);
            }

            @Override
            public void onFailure(final String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    /**
     * messageId goes out as "_offset" and limit as "_limit", so a caller pages history by passing
     * the id it already holds.
     */
    public void getMessagesForRoom(final ChatRoom chatRoom, final String messageId, final int limit, final ChatGeneralObserver observer) {
        JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_topic", chatRoom.getTopic());
        argumentsKw.addProperty("_offset", messageId);
        argumentsKw.addProperty("_limit", limit);
        Log.d(TAG, RPC.RPC_HISTORY + " -" + argumentsKw);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_HISTORY, argumentsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                ArrayList<ChatMessage> allMessages = new ArrayList<>();

                // A server-side error can arrive on the success path as "error_code". Its
                // "error_msg" is then passed to onFailure and no messages are parsed.
                if (argumentsKw.has("error_code")) {
                    String errorMessage = argumentsKw.get("error_msg").getAsString();
                    observer.callOnFailure(errorMessage);
                } else {
                    for (JsonElement node : argumentsKw.get("data").getAsJsonArray()) {
                        ChatMessage msg = ChatMessage.fromJson(node.getAsJsonObject());
                        allMessages.add(msg);
                    }
                    // Reverses the reply's order before delivery: a "data" array [a, b, c] reaches
                    // the observer as [c, b, a].
                    Collections.reverse(allMessages);
                    observer.callOnSuccess(allMessages);
                }
            }

            @Override
            public void onFailure(final String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    /**
     * The local unread flag is cleared only after the server confirms. Observers get the
     * unread-change notification before the caller's observer runs.
     */
    public void markChatRoomAsRead(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_topic", chatRoom.getTopic());
        Log.d(TAG, RPC.RPC_MARK_ROOM_AS_READ + " -" + argumentsKw);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_MARK_ROOM_AS_READ, argumentsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                chatRoom.setUnread(false);
                triggerNotification(ChatRoomUnreadStatusDidChangeNotification);
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(final String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    /**
     * Matches by topic, so another ChatRoom object with an equal topic counts as subscribed. Two
     * rooms still carrying the "p:DEFAULT_TOPIC" placeholder compare equal here.
     */
    public boolean hasSubscribedChatroom(ChatRoom chatRoom) {
        if (subscribedRooms == null || chatRoom == null) {
            return false;
        }

        for (ChatRoom cr : subscribedRooms) {
            if (cr.getTopic().equals(chatRoom.getTopic()))
                return true;
        }
        return false;
    }

    /**
     * The public form never forces the server call, so an already subscribed room succeeds at
     * once.
     */
    public void joinRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        joinRoom(chatRoom, observer, false);
    }

    /**
     * The uid list holds every other participant followed by the current user. On success the
     * server's "topic" replaces the room's topic before subscribing, so a placeholder topic such
     * as "p:DEFAULT_TOPIC" gets rewritten. When the room is already subscribed, this reports
     * success without any network call unless evenIfSubscribed asks for the server's join, which
     * sends the participants again. The observer may be null.
     */
    private void joinRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer, boolean evenIfSubscribed) {
        if (evenIfSubscribed || !hasSubscribedChatroom(chatRoom)) {
            JsonObject argumentsKw = new JsonObject();
            final JsonArray uids = new JsonArray();
            argumentsKw.add("_uids", uids);
            // Every other participant comes first and the current user last: a room whose other
            // participants are A and B sends ["A", "B", own guid].
            for (int i = 0; i < chatRoom.getOtherParticipants().size(); i++) {
                uids.add(chatRoom.getOtherParticipants().get(i).getGuid());
            }
            // Needs a user in the Session, because the result of get is dereferenced directly.
            final String userGuid = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
            uids.add(userGuid);
            argumentsKw.addProperty("_topic", chatRoom.getTopic());
            argumentsKw.addProperty("_name", chatRoom.getName());
            Log.d(TAG, RPC.RPC_JOIN_ROOM + " - " + argumentsKw);
            GSWAMPClient.getInstance().callRPC(RPC.RPC_JOIN_ROOM, argumentsKw, new WAMPResultListener(true) {
                @Override
                public void onSuccess(JsonObject argumentsKw) {
                    // The reply must contain "topic". Setting it on the room before the
                    // subscription check lets a placeholder topic be replaced by the server's.
                    String topic = argumentsKw.get("topic").getAsString();
                    chatRoom.setTopic(topic);
                    // Checked again after the topic change, so a forced rejoin of a subscribed
                    // room does not add a second entry or a second client subscription.
                    if (!hasSubscribedChatroom(chatRoom)) {
                        subscribeForRoom(chatRoom);
                    }
                    if (observer != null) {
                        observer.callOnSuccess(chatRoom);
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (observer != null) {
                        observer.callOnFailure(errorMessage);
                    }
                }
            });
        } else {
            // Already subscribed and not forced: success is reported with no network traffic.
            if (observer != null) {
                observer.callOnSuccess(chatRoom);
            }
        }

    }


    /**
     * Works only on local state and the client subscription, with no server RPC. Every subscribed
     * entry with the same topic is removed, and the room stays in chatRooms.
     */
    public void unsubscribeChatRoom(final ChatRoom chatRoom) {
        if(chatRoom == null){
            return;
        }

        for (Iterator<ChatRoom> it = subscribedRooms.iterator(); it.hasNext(); ) {
            ChatRoom ch = it.next();
            if (ch.getTopic().equals(chatRoom.getTopic()))
                it.remove();
        }
        String topic = chatRoom.getTopic();
        GSWAMPClient.getInstance().unsubscribe(topic);
    }

    /**
     * Returns without calling the observer when the room is not subscribed. The room leaves
     * chatRooms before the server answers, whatever the result, while subscribedRooms and the
     * client subscription are left as they are.
     */
    public void leaveRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        if (!hasSubscribedChatroom(chatRoom))
            return;

        for (Iterator<ChatRoom> it = chatRooms.iterator(); it.hasNext(); ) {
            ChatRoom ch = it.next();
            if (ch.getTopic().equals(chatRoom.getTopic()))
                it.remove();
        }

        JsonObject argumentsKw = new JsonObject();
        final JsonArray uids = new JsonArray();
        argumentsKw.add("_uids", uids);
        // Only the current user's guid goes in "_uids", unlike removeUserFromChatRoom, which sends
        // the given user.
        final String userGuid = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
        uids.add(userGuid);

        argumentsKw.addProperty("_topic", chatRoom.getTopic());
        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNSUBSCRIBE, argumentsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                if (observer != null) {
                    observer.callOnSuccess();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (observer != null) {
                    observer.callOnFailure(errorMessage);
                }
            }
        });
    }

    /**
     * addParticipant returning false is treated as "nothing to change" and reported as success.
     * Otherwise joinRoom sends the enlarged participant list to the server, also when the room is
     * already subscribed.
     */
    public void addUserToChatroom(final InternalUser user, final ChatRoom chatRoom, final ChatGeneralObserver chatGeneralObserver) {

        if (!(chatRoom.addParticipant(user))) {
            chatGeneralObserver.callOnSuccess(chatRoom);
            return;
        }

        joinRoom(chatRoom, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                // Reports the same chatRoom object, whose topic joinRoom may have replaced with
                // the server's.
                chatGeneralObserver.callOnSuccess(chatRoom);
            }

            @Override
            protected void onFailure(String errorMessage) {
                chatGeneralObserver.callOnFailure(errorMessage);
            }
        }, true);
    }

    /**
     * Uses the same RPC as leaveRoom but names the given user. The local participant list changes
     * only when the server confirms.
     */
    public void removeUserFromChatRoom(final ChatRoom chatRoom, final InternalUser user, final ChatGeneralObserver chatGeneralObserver) {
        JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_topic", chatRoom.getTopic());
        JsonArray uids = new JsonArray();
        argumentsKw.add("_uids", uids);
        uids.add(user.getGuid());
        Log.d(TAG, RPC.RPC_UNSUBSCRIBE + " - " + argumentsKw);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNSUBSCRIBE, argumentsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                // The reply must carry a numeric "status". Any value other than 200 becomes a
                // failure with a fixed message, and the room is left unchanged.
                int status = argumentsKw.get("status").getAsInt();
                if (status == StatusCode.SUCCESS) {
                    chatRoom.removeParticipant(user);
                    chatGeneralObserver.callOnSuccess(chatRoom);
                } else {
                    chatGeneralObserver.callOnFailure("User was not removed");
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                chatGeneralObserver.callOnFailure(errorMessage);
            }
        });
    }

    /**
     * Fire-and-forget: the result is only logged, and no observer or local state is involved.
     */
    public void changePresence(final int presence) {
        JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_status", presence);
        Log.d(TAG, RPC.RPC_CHANGE_PRESENCE + " - " + argumentsKw);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_CHANGE_PRESENCE, argumentsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                Log.v(TAG, "presence updated");
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(TAG, "presence update error");
            }
        });
    }

    /**
     * Only the server is told; no local room flag changes. The observer must be non-null, and the
     * same holds for unmuteRoom.
     */
    public void muteRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_topic", chatRoom.getTopic());
        Log.d(TAG, RPC.RPC_MUTE + " -" + argumentsKw);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_MUTE, argumentsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(final String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }

    public void unmuteRoom(final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_topic", chatRoom.getTopic());
        Log.d(TAG, RPC.RPC_UNMUTE + " -" + argumentsKw);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_UNMUTE, argumentsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                observer.callOnSuccess();
            }

            @Override
            public void onFailure(final String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }


    /**
     * Defaults excludeMe to false.
     */
    public void sendMessage(final ChatMessage message, final ChatRoom chatRoom, final ChatGeneralObserver observer) {
        sendMessage(message, chatRoom, observer, false);
    }

    /**
     * Builds "_type" plus a "_content" object whose fields depend on the type. Content that does
     * not match the declared type fails the cast, and an unlisted type sends an empty content
     * object.
     */
    public void sendMessage(final ChatMessage message, final ChatRoom chatRoom, final ChatGeneralObserver observer, boolean excludeMe) {
        final JsonObject argumentsKw = new JsonObject();
        argumentsKw.addProperty("_type", message.getType());
        JsonObject contentNode = new JsonObject();
        argumentsKw.add("_content", contentNode);
        switch (message.getType()) {
            case ChatMessage.MessageType.STATUS: {
                ChatMessage.StatusContent statusContent = (ChatMessage.StatusContent) message.getContent();
                contentNode.addProperty("status", statusContent.getStatus());
                contentNode.addProperty("timeout", statusContent.getTimeout());
                break;
            }
            case ChatMessage.MessageType.TEXT: {
                ChatMessage.TextContent textContent = (ChatMessage.TextContent) message.getContent();
                contentNode.addProperty("text", textContent.getMessage());
                break;
            }
            case ChatMessage.MessageType.PRESENCE: {
                ChatMessage.PresenceContent presenceContent = (ChatMessage.PresenceContent) message.getContent();
                contentNode.addProperty("status", presenceContent.getStatus());
                contentNode.addProperty("extra", presenceContent.getExtra());
                break;
            }
            default:
                break;

        }
        Log.d(TAG, "publish -" + argumentsKw);
        // Checks the client's subscriptions, not subscribedRooms. On this direct path the success
        // callback carries no arguments.
        if (GSWAMPClient.getInstance().isSubscribedToTopic(chatRoom.getTopic())) {
            GSWAMPClient.getInstance().publish(chatRoom.getTopic(), argumentsKw, new WAMPResultListener(true) {
                @Override
                public void onSuccess(JsonObject argumentsKw) {
                    observer.callOnSuccess();
                }

                @Override
                public void onFailure(String errorMessage) {
                    observer.callOnFailure(errorMessage);
                }
            }, excludeMe);
        } else {
            // Otherwise the room is joined first, which subscribes, and then the message is
            // published. argumentsKw holds no topic, so it stays valid after the join rewrites the
            // room's topic.
            joinRoom(chatRoom, new ChatGeneralObserver(true) {
                @Override
                protected void onSuccess(Object... args) {
                    // joinRoom always reports the room as the first argument, and its topic now
                    // comes from the server.
                    final ChatRoom updatedChatRoom = (ChatRoom) args[0];
                    GSWAMPClient.getInstance().publish(updatedChatRoom.getTopic(), argumentsKw, new WAMPResultListener(true) {
                        @Override
                        public void onSuccess(JsonObject argumentsKw) {
                            // Unlike the direct path, success here passes the updated room, so
                            // observers must handle both forms.
                            observer.callOnSuccess(updatedChatRoom);
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            observer.callOnFailure(errorMessage);
                        }
                    }, excludeMe);
                }

                @Override
                protected void onFailure(String errorMessage) {
                    observer.callOnFailure(errorMessage);
                }
            });
        }
    }


    /**
     * Wraps the status and fixed timeout into a STATUS message and sends it with excludeMe set.
     * The outcome is only logged.
     */
    public void sendStatusMessage(final int status, final ChatRoom chatRoom, final InternalUser user) {
        ChatMessage chatMessage = new ChatMessage("", new Date(), user);
        chatMessage.setType(ChatMessage.MessageType.STATUS);
        ChatMessage.StatusContent statusContent = new ChatMessage.StatusContent(status, STATUS_MESSAGE_TIMEOUT);
        chatMessage.setContent(statusContent);
        sendMessage(chatMessage, chatRoom, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                Log.v(TAG, "Status sent");
            }

            @Override
            protected void onFailure(String errorMessage) {
                Log.e(TAG, errorMessage);
            }
        }, true);
    }

    /**
     * presenceMessage becomes the content's "extra" field and presenceStatus its "status". The
     * message is sent with excludeMe set, and the result is only logged.
     */
    public void sendPresence(final String presenceMessage, final int presenceStatus, final ChatRoom chatRoom, final InternalUser user) {
        ChatMessage chatMessage = new ChatMessage("", new Date(), user);
        chatMessage.setType(ChatMessage.MessageType.PRESENCE);
        ChatMessage.PresenceContent presenceContent = new ChatMessage.PresenceContent();
        presenceContent.setStatus(presenceStatus);
        presenceContent.setExtra(presenceMessage);
        chatMessage.setContent(presenceContent);
        sendMessage(chatMessage, chatRoom, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                Log.e(TAG, "Presence sent");

            }

            @Override
            protected void onFailure(String errorMessage) {
                Log.e(TAG, errorMessage);
            }
        }, true);
    }

    /**
     * userIds must be non-null. The raw reply object is forwarded unparsed, and the observer may
     * be null.
     */
    public void fetchPresence(List<String> userIds, final ChatGeneralObserver observer) {
        JsonObject argumentsKw = new JsonObject();
        JsonArray uidsJsonArray = new JsonArray();
        for (String uid : userIds) {
            uidsJsonArray.add(uid);
        }
        argumentsKw.add("_uids", uidsJsonArray);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_CHARON_PRESENCE, argumentsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                if (observer != null) {
                    observer.callOnSuccess(argumentsKw);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (observer != null) {
                    observer.callOnFailure(errorMessage);
                }
            }
        });
    }

    //end rpc

    private void addChatRoom(ChatRoom chatRoom) {
        // Index 0 puts the new room first, and observers then get ChatNewChatRoomAddedNotification
        // with the room as argument.
        chatRooms.add(0, chatRoom);
        triggerNotification(ChatNewChatRoomAddedNotification, chatRoom);
    }

    /**
     * Returns the first room whose name equals the argument, or null. Names are not unique, so
     * later matches are never reached.
     */
    public ChatRoom getChatRoom(String name) {
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.getName().equals(name)) {
                return chatRoom;
            }
        }
        return null;
    }

    /**
     * Builds a private room with the participants [current user, user], named and pictured after
     * the other user, under the placeholder topic. It is listed and announced at once but not
     * joined; the server's topic arrives on the first join, for example through sendMessage.
     */
    public ChatRoom createChatRoomForUser(InternalUser user) {
        ArrayList<InternalUser> participants = new ArrayList<>();
        final InternalUser authUser = Session.getInstance().get(Session.Entity.Type.USER).getResource();

        participants.add(authUser);
        participants.add(user);

        String topic = "p:" + DEFAULT_TOPIC;

        ChatRoom chatRoom = new ChatRoom(participants, user.getDisplayName(), topic, user.getAvatarUrl(), ChatRoom.RoomTypePrivate);

        addChatRoom(chatRoom);
        return chatRoom;
    }

    /**
     * The topic is "g:" plus the name, so "lobby" gives "g:lobby". The room is neither added to
     * chatRooms nor announced.
     */
    public ChatRoom createGlobalChatroomWithName(String name){
        String topic = "g:" + name;

        ArrayList<InternalUser> participants = new ArrayList<>();
        final InternalUser authUser = Session.getInstance().get(Session.Entity.Type.USER).getResource();

        participants.add(authUser);

        return new ChatRoom(participants, name, topic, "", ChatRoom.RoomTypePublicGroup);
    }

    /**
     * Returns the first room, private or group, whose other participants include userGuid; null if
     * there is none.
     */
    public ChatRoom getChatRoomForUser(String userGuid) {
        for (ChatRoom chatRoom : chatRooms) {
            for (InternalUser user : chatRoom.getOtherParticipants()) {
                if (user.getGuid().equals(userGuid)) {
                    return chatRoom;
                }
            }
        }
        return null;
    }

    public ChatRoom getChatRoomForTopic(String topic) {
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.getTopic().equals(topic)) {
                return chatRoom;
            }
        }
        return null;
    }

    /**
     * Only private rooms count toward the unread total.
     */
    public int getCountUnreadChatRooms() {
        int count = 0;
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.isUnread() && chatRoom.getType() == ChatRoom.RoomTypePrivate) {
                count++;
            }
        }
        return count;
    }

    public int getCountChatRooms() {
        return chatRooms.size();
    }

    /**
     * A new list, so callers can reorder it without touching chatRooms, though the ChatRoom
     * objects are shared.
     */
    public ArrayList<ChatRoom> getAllChatRooms() {
        return new ArrayList<>(chatRooms);
    }

    public ArrayList<ChatRoom> getPrivateChatRooms() {
        ArrayList<ChatRoom> result = new ArrayList<>();
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.getType() == ChatRoom.RoomTypePrivate) {
                result.add(chatRoom);
            }
        }
        sortChatRooms(result);
        return result;
    }

    /**
     * Sorts in place. Rooms with a last message come first, newest timestamp first; rooms without
     * one follow, ordered by the other participant's display name. A(10:05), B(none, "Zoe"),
     * C(09:00), D(none, "Ann") gives A, C, D, B.
     */
    public void sortChatRooms(ArrayList<ChatRoom> result) {
        Collections.sort(result, new Comparator<ChatRoom>() {
            @Override
            public int compare(ChatRoom lhs, ChatRoom rhs) {
                if (lhs.getLastMessage() == null) {
                    if (rhs.getLastMessage() == null) {
                        // Needs getOtherParticipant to be non-null for rooms that have no message.
                        return lhs.getOtherParticipant().getDisplayName().compareTo(rhs.getOtherParticipant().getDisplayName());
                    } else {
                        return +1;
                    }
                }
                if (rhs.getLastMessage() == null) {
                    return -1;
                }
                // Negating the ascending timestamp comparison gives newest first.
                return -1 * lhs.getLastMessage().getTimestamp().compareTo(rhs.getLastMessage().getTimestamp());
            }
        });
    }

    /**
     * Does nothing for an unknown topic. Otherwise the stored room with that topic is removed and
     * the passed object is inserted, so a fresher instance replaces the old one.
     */
    public void moveChatRoomToTop(ChatRoom chatRoom) {
        if (getChatRoomForTopic(chatRoom.getTopic()) != null) {
            chatRooms.remove(getChatRoomForTopic(chatRoom.getTopic()));
            chatRooms.add(0, chatRoom);
            triggerNotification(ChatRoomListChangedNotification);
        }
    }

    /**
     * Callbacks run synchronously on the caller's thread, in registration order, and cleared
     * references are removed on the way.
     */
    protected void triggerNotification(final String notification, final Object... args) {
        for (Iterator<WeakReference<ChatManagerObserver>> iterator = observers.iterator(); iterator.hasNext(); ) {
            WeakReference<ChatManagerObserver> weakReference = iterator.next();
            final ChatManagerObserver currentObserver = weakReference.get();
            if (currentObserver != null) {
                currentObserver.callOnNotification(notification, args);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Detaches the incoming-request listener and forgets the rooms; subscribedRooms and observers
     * are kept.
     */
    private void cleanUp() {
        GSWAMPClient.getInstance().removeWampRPCRequestListener(wampRpcRequestListener);
        chatRooms.clear();
    }

    /**
     * Emptying subscribedRooms on DISCONNECTED makes the next join call the server and subscribe
     * again.
     */
    private void registerForConnectionChanges() {
        GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
            @Override
            public void call(GSWAMPClient.ConnectionState connectionState) {
                if (connectionState == GSWAMPClient.ConnectionState.DISCONNECTED) {
                    if (subscribedRooms != null)
                        subscribedRooms.clear();

                } else if (connectionState == GSWAMPClient.ConnectionState.CONNECTED) {

                }
            }
        });
    }

    /**
     * The reply's "data" object is parsed into a new ChatRoom, not merged into a stored one.
     */
    public void getRoomInfo(final String topic, final ChatGeneralObserver observer) {
        JsonObject argsKw = new JsonObject();
        argsKw.addProperty("_topic", topic);
        Log.d(TAG, RPC.RPC_ROOM_INFO + " -" + argsKw);
        GSWAMPClient.getInstance().callRPC(RPC.RPC_ROOM_INFO, argsKw, new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                ChatRoom chatRoom = ChatRoom.fromJson(argumentsKw.get("data").getAsJsonObject());
                observer.callOnSuccess(chatRoom);
            }

            @Override
            public void onFailure(String errorMessage) {
                observer.callOnFailure(errorMessage);
            }
        });
    }


    /**
     * Kept so that cleanUp can remove the same listener instance that was added.
     */
    private WAMPResultListener wampRpcRequestListener;

    /**
     * Incoming RPCs name a topic that has a new message the user was not subscribed to. The room
     * is fetched with getRoomInfo, so that its last message and unread state are the server's: an
     * unknown topic is added and a known one replaced and moved to the top, each with its
     * notification, and then joined. Failures of the incoming request are ignored.
     */
    private void registerForReceivingMessages() {
        wampRpcRequestListener = new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                // Each incoming request must carry "topic".
                String topic = argumentsKw.get("topic").getAsString();
                getRoomInfo(topic, new ChatGeneralObserver(true) {
                    @Override
                    protected void onSuccess(Object... args) {
                        ChatRoom chatRoom = (ChatRoom) args[0];
                        if (getChatRoomForTopic(chatRoom.getTopic()) == null) {
                            addChatRoom(chatRoom);
                        } else {
                            moveChatRoomToTop(chatRoom);
                        }
                        // Not forced, so a room already subscribed is not joined again on the
                        // server. The null observer means the result is not reported.
                        joinRoom(chatRoom, null);
                    }

                    @Override
                    protected void onFailure(String errorMessage) {
                        Log.e(TAG, errorMessage);
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        };
        GSWAMPClient.getInstance().addWampRPCRequestListener(wampRpcRequestListener);
    }

    /**
     * Adds without checking for duplicates; joinRoom checks hasSubscribedChatroom before it calls
     * this. Each event on the topic is parsed as a ChatMessage against the room captured here.
     */
    public void subscribeForRoom(final ChatRoom chatRoom) {
        if (subscribedRooms == null)
            subscribedRooms = new ArrayList<>();
        subscribedRooms.add(chatRoom);

        Log.d(TAG, chatRoom.getTopic());

        GSWAMPClient.getInstance().subscribe(chatRoom.getTopic(), new WAMPResultListener(true) {
            @Override
            public void onSuccess(JsonObject argumentsKw) {
                ChatMessage msg = ChatMessage.fromJson(argumentsKw);
                // Events that do not parse, or that have no type, are dropped silently.
                if (msg == null || msg.getType() == null)
                    return;
                switch (msg.getType()) {
                    case ChatMessage.MessageType.STATUS:
                        // Status messages are stored and announced, but they neither reorder the
                        // room nor mark it unread.
                        chatRoom.addMessage(msg);
                        triggerNotification(ChatDidReceiveMessageNotification, msg, chatRoom);
                        break;
                    case ChatMessage.MessageType.TEXT:
                        chatRoom.addMessage(msg);
                        triggerNotification(ChatDidReceiveMessageNotification, msg, chatRoom);
                        // Text moves the room to the front, and the captured object replaces any
                        // stored room with the same topic.
                        moveChatRoomToTop(chatRoom);

                        // Only messages from other users mark the room unread, so the echo of the
                        // user's own message leaves it read.
                        if (!msg.getSender().getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
                            chatRoom.setUnread(true);
                            triggerNotification(ChatRoomUnreadStatusDidChangeNotification);
                        }
                        break;
                    case ChatMessage.MessageType.PRESENCE:
                        // Presence is announced to observers but not stored in the room.
                        triggerNotification(ChatDidReceiveMessageNotification, msg, chatRoom);
                        break;
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                Log.e(errorMessage);
            }
        });

    }

    /**
     * Set once by getInstance.
     */
    private static ChatManager singleton;

    /**
     * Returns the live list, so changes to it alter who is notified.
     */
    public ArrayList<WeakReference<ChatManagerObserver>> getObservers() {
        return observers;
    }
}
