/*
 * Drives the chat UI end to end against the server that ServerTest starts. Each test signs a user
 * in, opens a chat view built by GetSocialChat on a fresh activity, waits for the list to fill,
 * then acts through the UI or a Peer. It then checks what the list, the library's ChatManager, the
 * server or the Peer observed. As the assertions read the seeded data, room p:1 between Ann and
 * Bob holds the three P1 messages and room p:2 holds two messages. The open helper closes any
 * earlier chat first, and the @After method goes back from the last one.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.chat.UI.content.Chat;
import im.getsocial.sdk.chat.UI.content.ChatList;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.strings.Localisation;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ChatTest extends ServerTest {
    /**
     * The seeded history of p:1, oldest first, as shown() returns it.
     */
    private static final List<String> P1 = List.of("Hi Ann, up for a match tonight?", "Sure, at eight?", "Deal. See you then.");
    /**
     * The chat view currently shown; set by open and used by every helper below.
     */
    private Chat chat;

    /**
     * Closes the chat that was open before, so that only one chat view is live at a time.
     */
    private void open(ChatViewBuilder builder) {
        close();
        // as on a phone: the list keeps no selection and opens at its newest row
        new Instrumentation().setInTouchMode(true);
        Activity activity = activity();
        builder.show(activity);
        // The first Chat under the activity's content view; stays null if the builder showed none.
        chat = find(activity.findViewById(android.R.id.content), Chat.class);
    }

    @After
    public void close() {
        if (chat != null) {
            // Going back removes the chat view; open also calls this before showing the next one.
            chat.previous();
        }
    }

    /**
     * The first ListView under the chat.
     */
    private ListView list() {
        return find(chat, ListView.class);
    }

    /** The shown message texts, oldest first, as the list's rows render them. */
    private List<String> shown() {
        ListView list = list();
        List<String> shown = new ArrayList<>();
        // Positions 0 and 1 are not messages: with the three P1 messages the list counts 5. Each
        // row's first visible text is taken as its message.
        for (int i = 2; i < list.getCount(); i++) {
            shown.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return shown;
    }

    private View row(int position) {
        // Takes an adapter position and maps it to a child index, since only the visible rows are
        // children.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    /** Bob listens in p:1 while Ann opens her chat with him and its history loads. */
    private Peer chatWithListeningBob() throws Exception {
        Peer bob = peer("u-bob");
        bob.subscribe("p:1");
        signIn("u-ann");
        open(GetSocialChat.getInstance().createChatViewForUserId("u-bob"));
        // 5 rows are the 2 leading rows plus the 3 P1 messages.
        waitFor(() -> list().getCount() == 5);
        return bob;
    }

    @Test
    public void chatWithUserIdJoinsThePrivateRoomUnlessTheUserCannotChat() throws Exception {
        // The text the chat shows when the other user cannot chat.
        String update = Localisation.getLanguageStrings().ChatMessageUpdateGame;
        signIn("u-ann");
        open(GetSocialChat.getInstance().createChatViewForUserId("u-bob"));
        waitFor(() -> list().getCount() == 5);
        assertEquals("Bob", texts(chat).get(1));
        assertEquals(P1, shown());
        // The library itself subscribed to the private topic, and ChatManager maps Bob to that
        // room.
        assertTrue(GSWAMPClient.getInstance().isSubscribedToTopic("p:1"));
        assertEquals("p:1", ChatManager.getInstance().getChatRoomForUser("u-bob").getTopic());

        open(GetSocialChat.getInstance().createChatViewForUserId("u-dan"));
        waitFor(() -> texts(chat).contains(update));
        assertEquals("Dan", texts(chat).get(1));
        // Dan's chat disables both the input field and the send button.
        assertFalse(find(chat, EditText.class).isEnabled() || find(chat, Button.class).isEnabled());

        open(GetSocialChat.getInstance().createChatViewForUserId("u-nobody"));
        // For an unknown user, the input is disabled right away, without the loading indicator.
        waitFor(() -> !find(chat, EditText.class).isEnabled());
        assertEquals(View.GONE, find(chat, ProgressBar.class).getVisibility());
        // The notice appears only after about five seconds of looper time: it is still missing at
        // 4 s and present after one more second.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertFalse(texts(chat).contains(update));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(texts(chat).contains(update));
        assertNull(list().getAdapter());
        // messages of a room joined meanwhile (on the server's call) leave the roomless chat alone
        Peer bob = peer("u-bob");
        // This first message makes the library join p:1, which is awaited on the next line.
        bob.say("p:1", "one");
        waitFor(() -> GSWAMPClient.getInstance().isSubscribedToTopic("p:1"));
        // The second message reaches the library after it has joined, yet the chat still has no
        // list adapter.
        bob.say("p:1", "two");
        settle(300);
        assertNull(list().getAdapter());
    }

    @Test
    public void chatWithProviderUserIdShowsThatUsersRoom() {
        signIn("u-bob");
        // Bob opens a chat by Ann's id on another provider and gets p:1 with Ann as the title.
        open(GetSocialChat.getInstance().createChatViewForUserIdOnProvider("fb-ann", "facebook"));
        waitFor(() -> list().getCount() == 5);
        assertEquals("Ann", texts(chat).get(1));
        assertEquals(P1, shown());
    }

    @Test
    public void chatByConversationIdShowsItsHistoryOrNoRoom() {
        signIn("u-ann");
        open(GetSocialChat.getInstance().createChatViewForConversationId("p:1"));
        waitFor(() -> list().getCount() == 5);
        assertEquals(P1, shown());

        // An unknown topic ends loading with no list adapter and no usable input.
        open(GetSocialChat.getInstance().createChatViewForConversationId("p:99"));
        ProgressBar loading = find(chat, ProgressBar.class);
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertNull(list().getAdapter());
        assertFalse(find(chat, Input.class).isShown() && find(chat, EditText.class).isEnabled());
    }

    @Test
    public void publicRoomByNameIsJoinedOnTheServer() throws Exception {
        signIn("u-ann");
        // The room name lobby maps to topic g:lobby, and setTitle overrides the title.
        open(GetSocialChat.getInstance().createChatViewForRoomName("lobby").setTitle("Lobby!"));
        assertEquals("Lobby!", texts(chat).get(1));
        waitFor(() -> GSWAMPClient.getInstance().isSubscribedToTopic("g:lobby"));
        // Bob's room_info call proves that Ann was added to the room on the server, not only
        // locally.
        assertTrue(peer("u-bob").call("/chat/room_info", "{\"_topic\":\"g:lobby\"}").toString().contains("\"guid\":\"u-ann\""));

        open(GetSocialChat.getInstance().createChatViewForRoomName("lobby"));
        // Without setTitle, the room name is the title.
        assertEquals("lobby", texts(chat).get(1));
    }

    @Test
    public void sentMessageReachesBothChatsUnlessBlankOrRefused() throws Exception {
        Peer bob = chatWithListeningBob();
        EditText field = find(chat, EditText.class);
        Button send = find(chat, Button.class);
        field.setText("Hello Bob");
        send.performClick();
        // Sending adds a sixth row and reaches Bob as an event.
        waitFor(() -> list().getCount() == 6 && bob.events.toString().contains("Hello Bob"));
        // Index 3 follows the three P1 messages.
        assertEquals("Hello Bob", shown().get(3));

        // A blank text is not sent.
        field.setText("  ");
        send.performClick();
        // A listener that finalizes with false refuses the send, so the Refused text must not go
        // out.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> finalizer.finalize(false));
        try {
            field.setText("Refused");
            send.performClick();
            settle(500);
        } finally {
            GetSocial.getInstance().setOnActionPerformListener(null);
        }
        // Neither the blank text nor the refused text added a row.
        assertEquals(6, list().getCount());
        // Bob saw exactly one text event.
        assertEquals(List.of("Hello Bob"), bob.events.stream().filter(e -> e.get("type").getAsString().equals("text"))
                .map(e -> e.getAsJsonObject("content").get("text").getAsString()).collect(Collectors.toList()));
    }

    @Test
    public void pullingDownLoadsTheOlderPageOnce() throws Exception {
        Peer bob = peer("u-bob");
        // 25 more messages on top of the 3 seeded ones gives 28 in p:1.
        for (int i = 0; i < 25; i++) {
            bob.say("p:1", "m" + i);
        }
        signIn("u-ann");
        open(GetSocialChat.getInstance().createChatViewForConversationId("p:1"));
        ListView list = list();
        // 22 rows are the 2 leading rows plus the first page of 20 messages.
        waitFor(() -> list.getCount() == 22);
        // Scrolls to the top, where a downward pull asks for older messages.
        list.setSelection(0);
        idle();
        long t = SystemClock.uptimeMillis();
        // A 90 px downward drag, from y 10 to y 100, ending with a lift.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 20}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        }
        waitFor(() -> list.getCount() > 22);
        // The list wraps ChatRoomAdapter in a HeaderViewListAdapter, so the adapter is unwrapped
        // to reach the messages.
        List<Long> ids = ((ChatRoomAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getMessages()
                .stream().map(m -> Long.parseLong(m.getId())).collect(Collectors.toList());
        // All 28 messages are loaded after one pull.
        assertEquals(28, ids.size());
        // Sorted with no repeats, so the older page was inserted once and in order.
        assertEquals(ids.stream().sorted().distinct().collect(Collectors.toList()), ids);
    }

    @Test
    public void typingIsSentAndTheOthersTypingIsShownUntilItsTimeout() throws Exception {
        Peer bob = chatWithListeningBob();
        // Typing a character is enough to send a status event to the room.
        find(chat, EditText.class).setText("H");
        waitFor(() -> bob.events.toString().contains("\"type\":\"status\""));
        // Status 1 with a timeout of 2, the same shape as in ChatRulesTest.
        bob.publish("p:1", "{\"_type\":\"status\",\"_content\":{\"status\":1,\"timeout\":2}}");
        waitFor(() -> texts(chat).contains("Bob is typing"));
        // The typing text goes away by itself once the timeout has passed.
        waitFor(() -> !texts(chat).contains("Bob is typing"));
    }

    @Test
    public void presenceFollowsTheServerAndPresenceMessages() throws Exception {
        Peer bob = chatWithListeningBob();
        ImageView badge = find(chat, ImageView.class);
        // The badge starts from the presence the server reports for Bob.
        waitFor(() -> badge.getDrawable() instanceof BitmapDrawable d && d.getBitmap() == GetSocial.getConfiguration().getBitmap("presence-online.bg-image"));
        // A presence message with status 0 switches the badge to the offline image.
        bob.publish("p:1", "{\"_type\":\"presence\",\"_content\":{\"status\":0,\"extra\":\"\"}}");
        waitFor(() -> ((BitmapDrawable) badge.getDrawable()).getBitmap() == GetSocial.getConfiguration().getBitmap("presence-offline.bg-image"));

        ChatManager.getInstance().changePresence(0);
        settle(300);
        // After changePresence(0), the server reports Ann as 0 to other users.
        assertEquals(0, bob.call("charon.presence", "{\"_uids\":[\"u-ann\"]}").get("u-ann").getAsInt());
        // Sends presence with the extra away into p:1 on behalf of the session user, and Bob must
        // receive it.
        ChatManager.getInstance().sendPresence("away", 0, ChatManager.getInstance().getChatRoomForTopic("p:1"), Session.getInstance().get(Session.Entity.Type.USER).getResource());
        waitFor(() -> bob.events.toString().contains("\"extra\":\"away\""));
    }

    @Test
    public void longPressCopiesTheMessage() {
        signIn("u-ann");
        open(GetSocialChat.getInstance().createChatViewForConversationId("p:1"));
        waitFor(() -> list().getCount() == 5);
        // Position 3 is the second message, since messages start at 2.
        View row = row(3);
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent; idling one second lets the long-press timeout fire.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The first item of the long-press dialog copies the message text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) chat.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sure, at eight?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void longPressOnAnAvatarRemovesThatUser() throws Exception {
        signIn("u-cid");
        // discovered first, so the chat uses ChatManager's room and its participants can be checked
        boolean[] discovered = {false};
        ChatManager.getInstance().discoverRooms(new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(Object... args) {
                discovered[0] = true;
            }

            @Override
            protected void onFailure(String errorMessage) {
            }
        });
        waitFor(() -> discovered[0]);
        open(GetSocialChat.getInstance().createChatViewForConversationId("p:2"));
        // 4 rows are the 2 leading rows plus p:2's two messages.
        waitFor(() -> list().getCount() == 4);
        // A long click on the avatar of the first message, sent by Ann, opens the dialog whose
        // first item removes her.
        find(row(2), AvatarView.class).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Cid's room in ChatManager loses its only other participant.
        waitFor(() -> ChatManager.getInstance().getChatRoomForTopic("p:2").getOtherParticipants().isEmpty());
        assertFalse(peer("u-bob").call("/chat/room_info", "{\"_topic\":\"p:2\"}").getAsJsonObject("data").get("participants").toString().contains("u-ann"));
    }

    @Test
    public void avatarTapsGoToTheAppsHandler() {
        List<String> tapped = new ArrayList<>();
        GetSocial.getInstance().setOnUserAvatarClickHandler(user -> tapped.add(user.getGuid()));
        try {
            signIn("u-ann");
            open(GetSocialChat.getInstance().createChatViewForConversationId("p:1"));
            waitFor(() -> list().getCount() == 5);
            // The first message in p:1 is Bob's, so his id is expected first.
            find(row(2), AvatarView.class).performClick();
            close();
            Activity activity = activity();
            GetSocialChat.getInstance().createChatListView().show(activity);
            View chats = activity.findViewById(android.R.id.content);
            ListView rows = find(chats, ListView.class);
            // Waits until loading ends and both room rows are laid out.
            waitFor(() -> find(chats, ProgressBar.class).getVisibility() == View.GONE && rows.getChildCount() == 2);
            // The first row is the newest room, Cid's.
            find(rows.getChildAt(0), AvatarView.class).performClick();
            find(chats, ChatList.class).previous();
        } finally {
            // Resetting the handler keeps later tests from reporting to this list.
            GetSocial.getInstance().setOnUserAvatarClickHandler(null);
        }
        assertEquals(List.of("u-bob", "u-cid"), tapped);
    }
}
