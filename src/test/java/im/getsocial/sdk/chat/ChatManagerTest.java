/*
 * Calls ChatManager and GetSocialChat directly against the test server. The tests cover refused
 * actions, builder state round trips, room info, join, add, leave and mute calls, server
 * invitations, refusal messages and private room filtering. Every request goes through call, which
 * waits for the observer and asserts whether it succeeded.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocial.GetSocialAction;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ChatManagerTest extends ServerTest {
    /**
     * One shared manager is used by every test.
     */
    private final ChatManager manager = ChatManager.getInstance();

    /** Runs a ChatManager request; returns its first result (ok) or its failure message. */
    private static Object call(Consumer<ChatGeneralObserver> request, boolean ok) {
        // Slot 0 holds a success result and slot 1 a failure message; the wait ends when either is
        // set.
        Object[] out = new Object[2];
        request.accept(new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                // A success with no arguments stores an empty string, so it is non-null and still
                // ends the wait.
                out[0] = args.length > 0 ? args[0] : "";
            }

            @Override
            protected void onFailure(String errorMessage) {
                out[1] = errorMessage;
            }
        });
        waitFor(() -> out[0] != null || out[1] != null);
        // The failure text is the assertion message, so an unexpected failure shows the server's
        // reason; for example, ok true with out[1] "no room p:1" fails with that text.
        assertEquals(String.valueOf(out[1]), ok, out[0] != null);
        return out[ok ? 0 : 1];
    }

    @Test
    public void refusedActionsShowNoView() {
        signIn("u-ann");
        List<GetSocialAction> actions = new ArrayList<>();
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            actions.add(action);
            // Passing false refuses each action, so none of the three views may be added.
            finalizer.finalize(false);
        });
        try {
            Activity activity = activity();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The child count before showing is compared at the end to prove that nothing was
            // added.
            int children = content.getChildCount();
            GetSocialChat chat = GetSocialChat.getInstance();
            chat.createChatListView().show(activity);
            chat.createChatViewForUserId("u-bob").show(activity);
            chat.createChatViewForRoomName("lobby").show(activity);
            // A refusal gives nothing to wait for, so a fixed pause lets all three requests run
            // before counting.
            settle(200);
            assertEquals(Arrays.asList(GetSocialAction.ActionOpenChatList, GetSocialAction.ActionOpenPrivateChat,
                    GetSocialAction.ActionOpenPublicChat), actions);
            assertEquals(children, content.getChildCount());
        } finally {
            GetSocial.getInstance().setOnActionPerformListener(null);
        }
    }

    @Test
    public void restoredBuilderOpensTheSameChat() throws Exception {
        signIn("u-bob");
        GetSocialChat chat = GetSocialChat.getInstance();
        ChatViewBuilder[] builders = {chat.createChatViewForUserId("u-cid"), chat.createChatViewForUserIdOnProvider("fb-ann", "facebook"),
                chat.createChatViewForConversationId("p:1"), chat.createChatViewForRoomName("lobby").setTitle("Hall")};
        // The first three builders name the other person in Bob's chat, here Ann for the facebook
        // id and for room p:1; a room-name builder shows its setTitle value.
        String[] titles = {"Cid", "Ann", "Ann", "Hall"};
        for (int i = 0; i < builders.length; i++) {
            JsonObject state = new JsonObject();
            builders[i].onSerialize(state);
            // The restored builder starts as a room-name builder with a null name and takes all
            // its state from onDeserialize, so the right title proves that the state carried over.
            ChatViewBuilder restored = chat.createChatViewForRoomName(null);
            restored.onDeserialize(state);
            Activity activity = activity();
            restored.show(activity);
            String title = titles[i];
            // Index 1 of the ContentView's texts is read as the title.
            waitFor(() -> title.equals(texts(find(activity.findViewById(android.R.id.content), ContentView.class)).get(1)));
        }
    }

    @Test
    public void roomCallsReachTheServer() throws Exception {
        signIn("u-ann");
        Peer bob = peer("u-bob");
        // Bob asks the server for p:1's participants as JSON text, checked by substring.
        Callable<String> members = () -> bob.call("/chat/room_info", "{\"_topic\":\"p:1\"}").getAsJsonObject("data").get("participants").toString();
        ChatRoom room = (ChatRoom) call(o -> manager.getRoomInfo("p:1", o), true);
        assertEquals("Bob", room.getOtherParticipant().getDisplayName());
        assertEquals("Deal. See you then.", ((ChatMessage.TextContent) room.getLastMessage().getContent()).getMessage());
        call(o -> manager.joinRoom(room, o), true);
        call(o -> manager.addUserToChatroom(new InternalUser("u-cid", "Cid", "", null), room, o), true);
        assertTrue(members.call().contains("u-cid"));
        call(o -> manager.leaveRoom(room, o), true);
        // After leaving, Ann's guid no longer appears among the participants.
        assertFalse(members.call().contains("u-ann"));

        // A room object built locally for topic p:2, used for mute and unmute.
        ChatRoom cid = new ChatRoom(new ArrayList<>(), "p:2", "p:2", "", ChatRoom.RoomTypePrivate);
        call(o -> manager.muteRoom(cid, o), true);
        call(manager::discoverRooms, true);
        // After muting, discovery leaves p:2 out; after unmuting it finds p:2 again.
        assertNull(manager.getChatRoomForTopic("p:2"));
        call(o -> manager.unmuteRoom(cid, o), true);
        call(manager::discoverRooms, true);
        assertNotNull(manager.getChatRoomForTopic("p:2"));
    }

    @Test
    public void invitationMakesTheClientJoinTheRoom() throws Exception {
        signIn("u-ann");
        call(manager::discoverRooms, true);
        Peer bob = peer("u-bob");
        // {u-bob, u-ann} alone is p:1 on the stand-in; a third member makes the room new
        String topic = bob.call("/chat/subscribe", "{\"_uids\":[\"u-bob\",\"u-ann\",\"u-cid\"],\"_topic\":\"p:x\",\"_name\":\"x\"}").get("topic").getAsString();
        // Ann's earlier discovery ran before this room existed, so she does not know it.
        assertNull(manager.getChatRoomForTopic(topic));
        bob.say(topic, "Join us");
        // Bob's first message invites Ann's client, which then subscribes to the room.
        waitFor(() -> manager.hasSubscribedChatroom(manager.getChatRoomForTopic(topic)));
        call(o -> manager.getRoomInfo(topic, o), true); // a round trip after the subscribe: the server has it
        bob.say(topic, "Welcome");
        // The later message must reach the room's stored messages, showing the subscription is
        // live.
        waitFor(() -> manager.getChatRoomForTopic(topic).getMessages().stream()
                .anyMatch(m -> ((ChatMessage.TextContent) m.getContent()).getMessage().equals("Welcome")));
    }

    @Test
    public void serverRefusalsReachTheObserver() {
        signIn("u-ann");
        InternalUser bob = new InternalUser("u-bob", "Bob", "", null);
        ChatRoom room = new ChatRoom(new ArrayList<>(Arrays.asList(bob)), "x", "p:404", "", ChatRoom.RoomTypePrivate);
        // p:404 is unknown to the server, so the fetch fails with "no room p:404" and the removal
        // fails too.
        assertEquals("no room p:404", call(o -> manager.getMessagesForRoom(room, "", 20, o), false));
        assertEquals("User was not removed", call(o -> manager.removeUserFromChatRoom(room, bob, o), false));
        // The failed removal leaves Bob in the local room object.
        assertEquals(1, room.getOtherParticipants().size());
    }

    @Test
    public void privateRoomsAreOnlyTheTypeThreeOnes() throws Exception {
        signIn("u-ann");
        // Bob subscribes Ann to a g: room, so she has three rooms in total but only two p: rooms.
        peer("u-bob").call("/chat/subscribe", "{\"_uids\":[\"u-ann\"],\"_topic\":\"g:lobby\",\"_name\":\"lobby\"}");
        call(manager::discoverRooms, true);
        assertEquals(3, manager.getAllChatRooms().size());
        // Only the p: rooms come back, with p:2 before p:1.
        assertEquals(Arrays.asList("p:2", "p:1"), manager.getPrivateChatRooms().stream().map(ChatRoom::getTopic).collect(Collectors.toList()));
    }
}
