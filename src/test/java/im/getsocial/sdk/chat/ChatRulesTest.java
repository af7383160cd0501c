/*
 * Checks chat rules under Robolectric without a ServerTest chat server: parsing lenient JSON into
 * messages and rooms, room ordering, typing-status wording, message-to-row mapping, which target a
 * chat builder obeys, avatar loading in a recycled list row, and date labels. Before each test,
 * Ann is stored in the Session as the signed-in user. The helpers build message JSON from a fixed
 * sender, Bob, in topic p:1. They also build private Ann-and-someone rooms with an optional
 * last-message time. Some tests borrow ServerTest's static helpers to show views on an activity
 * and to pump the main looper while they wait.
 */
package im.getsocial.sdk.chat;

import static im.getsocial.sdk.chat.ServerTest.find;
import static im.getsocial.sdk.chat.ServerTest.settle;
import static im.getsocial.sdk.chat.ServerTest.texts;
import static im.getsocial.sdk.chat.ServerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import im.getsocial.sdk.chat.UI.builder.ChatViewBuilder;
import im.getsocial.sdk.chat.UI.components.ChatListRow;
import im.getsocial.sdk.chat.UI.components.ChatRow;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    /**
     * The signed-in user for every test. Rooms built here list her first and the other user
     * second.
     */
    private static final InternalUser ANN = new InternalUser("u-ann", "Ann", "", null);
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signInAnn() {
        // roomsFromJson depends on this entry, because getOtherParticipants is expected to leave
        // out u-ann.
        Session.getInstance().put(Session.Entity.Type.USER, new Session.Entity("u-ann", ANN));
    }

    /**
     * The JSON uses unquoted keys and single quotes, which Gson's JsonParser accepts leniently.
     * The content is pasted in raw, so callers pass a JSON object literal. sent_on is in seconds.
     */
    private static String message(String type, String content) {
        return "{id:'7',sent_on:1735725600,sender:{guid:'u-bob',display_name:'Bob',avatar:''},topic:'p:1',type:'" + type
                + "',system:false,content:" + content + "}";
    }

    private static ChatMessage msg(String type, String content) {
        return ChatMessage.fromJson(JsonParser.parseString(message(type, content)));
    }

    /**
     * A millis of 0 means the room has no last message. Any other value gives a message from the
     * other user at that time, which is what sortChatRooms orders by.
     */
    private static ChatRoom room(String name, long millis) {
        InternalUser user = new InternalUser("u-" + name, name, "", null);
        ChatRoom room = new ChatRoom(new ArrayList<>(Arrays.asList(ANN, user)), "", "p:" + name, "", ChatRoom.RoomTypePrivate);
        room.setLastMessage(millis == 0 ? null : new ChatMessage("1", new Date(millis), user));
        return room;
    }

    /**
     * Formats in the JVM's default locale, so the expected labels follow whatever locale the run
     * uses.
     */
    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    @Test
    public void messagesFromJson() {
        // Taken before parsing because a status message's timestamp comes from the local clock at
        // parse time, not from sent_on.
        long before = System.currentTimeMillis();
        ChatMessage text = msg("text", "{text:'hi'}");
        assertEquals("hi", ((ChatMessage.TextContent) text.getContent()).getMessage());
        // The seconds in sent_on are scaled to milliseconds: 1735725600 × 1000 = 1735725600000.
        assertEquals(1735725600000L, text.getTimestamp().getTime());
        assertEquals("u-bob", text.getSender().getGuid());
        ChatMessage.StatusContent status = (ChatMessage.StatusContent) msg("status", "{status:1,timeout:2}").getContent();
        assertEquals(1, status.getStatus());
        assertEquals(2, status.getTimeout());
        assertTrue(status.getTimestamp() >= before && status.getTimestamp() <= System.currentTimeMillis());
        ChatMessage.PresenceContent presence = (ChatMessage.PresenceContent) msg("presence", "{status:1,extra:'away'}").getContent();
        assertEquals(1, presence.getStatus());
        assertEquals("away", presence.getExtra());
        // With no extra in the content, the extra reads as an empty string.
        assertEquals("", ((ChatMessage.PresenceContent) msg("presence", "{status:0}").getContent()).getExtra());
        ChatMessage image = msg("image", "{}");
        assertEquals("image", image.getType());
        // An unknown content type such as image keeps its type string but gets null content.
        assertNull(image.getContent());
    }

    @Test
    public void roomsFromJson() {
        ChatRoom room = ChatRoom.fromJson(JsonParser.parseString("{topic:'p:1',public:false,unread:true,participants:[{guid:'u-bob',"
                + "display_name:'Bob',avatar:''},{guid:'u-ann',display_name:'Ann',avatar:''}],last_msg:" + message("text", "{text:'hi'}") + "}").getAsJsonObject());
        assertEquals(ChatRoom.RoomTypePrivate, room.getType());
        assertTrue(room.isUnread());
        assertEquals("p:1", room.getName());
        assertEquals(Arrays.asList("u-bob"), room.getOtherParticipants().stream().map(InternalUser::getGuid).collect(Collectors.toList()));
        assertEquals("hi", ((ChatMessage.TextContent) room.getLastMessage().getContent()).getMessage());
        // public:true yields a public group, and last_msg:null yields no last message.
        room = ChatRoom.fromJson(JsonParser.parseString("{topic:'g:lobby',public:true,unread:false,participants:[],last_msg:null}").getAsJsonObject());
        assertEquals(ChatRoom.RoomTypePublicGroup, room.getType());
        assertEquals("g:lobby", room.getName());
        assertNull(room.getLastMessage());
    }

    @Test
    public void roomsSortNewestFirstThenByName() {
        // Worked order: Cid (2000) and Bob (1000) come first, newest first. Dan and Zed have no
        // last message and follow in name order.
        ArrayList<ChatRoom> rooms = new ArrayList<>(Arrays.asList(room("Zed", 0), room("Bob", 1000), room("Dan", 0), room("Cid", 2000)));
        ChatManager.getInstance().sortChatRooms(rooms);
        assertEquals(Arrays.asList("Cid", "Bob", "Dan", "Zed"),
                rooms.stream().map(r -> r.getOtherParticipant().getDisplayName()).collect(Collectors.toList()));
    }

    @Test
    public void statusTextNamesThreeAndCountsTheRest() {
        List<ChatMessage> typing = new ArrayList<>();
        for (String name : new String[]{"A", "B", "C", "D", "E"}) {
            typing.add(new ChatMessage("", new Date(), new InternalUser(name, name, "", null)));
        }
        ChatStatusRow row = new ChatStatusRow(context);
        assertEquals("A is typing", row.getStatusText(typing.subList(0, 1)));
        assertEquals("A and B are typing", row.getStatusText(typing.subList(0, 2)));
        assertEquals("A, B and C are typing", row.getStatusText(typing.subList(0, 3)));
        // Five typists: the first three are named and the remaining 5 − 3 = 2 are counted.
        assertEquals("A, B, C and 2 others are typing", row.getStatusText(typing));
    }

    @Test
    public void statusRowEndsItsSweepThreadWhenDetached() {
        // Snapshot of the threads that already exist, so that only threads started by the row are
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ViewGroup content = ServerTest.activity().findViewById(android.R.id.content);
        ChatStatusRow row = new ChatStatusRow(context);
        Set<Thread> sweeps = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            content.addView(row);
            // Executors name their default threads "pool-N-thread-M", so this picks up the thread
            // started by the attach that just happened.
            Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).forEach(sweeps::add);
            content.removeView(row);
        }
        // Three distinct threads over three attaches means that each attach starts a fresh sweep
        // thread instead of reusing one.
        assertEquals(3, sweeps.size());
        waitFor(() -> sweeps.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void textMessageSkipsTheStatusRow() {
        ChatRoomAdapter adapter = new ChatRoomAdapter();
        ChatMessage text = msg("text", "{text:'hi'}");
        adapter.setMessages(Arrays.asList(text));
        adapter.addMessage(msg("status", "{status:1,timeout:2}"));
        // The status message takes a row of its own, next to the text message.
        assertEquals(2, adapter.getCount());
        assertSame(text, adapter.getTextMessage(0));
        // Both the status row and a position past the end give null.
        assertNull(adapter.getTextMessage(1));
        assertNull(adapter.getTextMessage(2));
    }

    @Test
    public void builderTargetPrecedence() {
        // Each action is recorded and then finalized with true, so the builder goes on to open its
        // view.
        List<Object> actions = new ArrayList<>();
        // Snapshot of the registered observers, restored in the finally block.
        List<WeakReference<ChatManagerObserver>> observers = new ArrayList<>(ChatManager.getInstance().getObservers());
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            actions.add(action);
            finalizer.finalize(true);
        });
        try {
            // provider > user id > topic > room name, told apart by the action, loading at once and the title
            String[] targets = {"{}", "{roomName:'r'}", "{conversationId:'p:9',roomName:'r'}", "{userId:'u-x',conversationId:'p:9'}",
                    "{provider:'fb',userId:'u-x'}"};
            List<ContentView> views = new ArrayList<>();
            List<String> states = new ArrayList<>();
            for (String target : targets) {
                // Every builder starts with no target; the deserialized JSON alone decides which
                // target it shows.
                ChatViewBuilder builder = ChatViewBuilder.constructWithRoomName(null);
                builder.onDeserialize(JsonParser.parseString(target).getAsJsonObject());
                Activity activity = ServerTest.activity();
                builder.show(activity);
                ContentView view = find(activity.findViewById(android.R.id.content), ContentView.class);
                views.add(view);
                // Without a ContentView, the state is "none" plus the number of actions seen so
                // far. Otherwise it is the last action and whether loading was visible at once.
                states.add(view == null ? "none " + actions.size()
                        : actions.get(actions.size() - 1) + " " + (find(view, LoadingIndicator.class).getVisibility() == View.VISIBLE));
            }
            // The user-id and provider chats only get their title after loading, so the titles are
            // read once both show "Chats".
            waitFor(() -> texts(views.get(3)).get(1).equals("Chats") && texts(views.get(4)).get(1).equals("Chats"));
            // Starts at 1 because the empty target showed no view.
            for (int i = 1; i < views.size(); i++) {
                states.set(i, states.get(i) + " " + texts(views.get(i)).get(1));
            }
            // An empty target opens nothing and performs no action. A room name alone opens a
            // public chat titled r. A topic beats the room name, with an empty title. A user id
            // beats the topic. A provider id is the only target still loading when shown.
            assertEquals(Arrays.asList("none 0", "ActionOpenPublicChat false r", "ActionOpenPrivateChat false ",
                    "ActionOpenPrivateChat false Chats", "ActionOpenPrivateChat true Chats"), states);
        } finally {
            GetSocial.getInstance().setOnActionPerformListener(null);
            ChatManager.getInstance().getObservers().retainAll(observers); // these chats must not hear later tests
            ServerTest.closeViews();
        }
    }

    @Test
    public void recycledListRowShowsOnlyItsNewRoom() throws Exception {
        // Every request is answered with this same default avatar PNG, so the avatars are told
        // apart by bitmap identity, not by content.
        byte[] png = ChatRulesTest.class.getResourceAsStream("/im/getsocial/sdk/core/configuration/avatar-default.png").readAllBytes();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch slowServed = new CountDownLatch(1);
        ExecutorService threads = Executors.newCachedThreadPool();
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.setExecutor(threads);
        images.createContext("/", x -> {
            // Only Bob's picture is held back; Cid's is answered at once.
            boolean slow = x.getRequestURI().getPath().equals("/bob.png");
            try {
                // Bob's picture is still loading when the row is handed to Cid
                if (slow && !release.await(20, TimeUnit.SECONDS)) {
                    // The answer is then dropped; the finally block still closes the exchange and
                    // signals.
                    throw new IOException("not released");
                }
                x.sendResponseHeaders(200, png.length);
                x.getResponseBody().write(png);
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                x.close();
                // Signalled in finally, so the test learns that Bob's request ended even if
                // writing the image failed.
                if (slow) {
                    slowServed.countDown();
                }
            }
        });
        images.start();
        try {
            String url = "http://127.0.0.1:" + images.getAddress().getPort();
            ChatRoom bob = new ChatRoom(new ArrayList<>(Arrays.asList(ANN, new InternalUser("u-bob", "Bob", url + "/bob.png", null))), "", "p:1", "", ChatRoom.RoomTypePrivate);
            bob.setLastMessage(msg("text", "{text:'hi'}"));
            ChatRoom cid = new ChatRoom(new ArrayList<>(Arrays.asList(ANN, new InternalUser("u-cid", "Cid", url + "/cid.png", null))), "", "p:2", "", ChatRoom.RoomTypePrivate);
            ChatAdapter adapter = new ChatAdapter();
            adapter.setChatRooms(new ArrayList<>(Arrays.asList(bob, cid)));
            ListView parent = new ListView(context);
            // The first row is made for Bob's room and shows his last message, while his avatar
            // request stays blocked.
            View row = adapter.getView(0, null, parent);
            assertTrue(texts(row).contains("hi"));
            // Passing the row back as convertView must reuse it for Cid's room.
            assertSame(row, adapter.getView(1, row, parent));
            // Cid's room has no last message, so Bob's text and time must be cleared from the
            // reused row.
            assertEquals("", ((TextView) row.findViewById(ChatListRow.LAST_MESSAGE_ID)).getText().toString());
            assertEquals("", ((TextView) row.findViewById(ChatListRow.TIMESTAMP_ID)).getText().toString());
            AvatarView avatar = row.findViewById(ChatListRow.AVATAR_ID);
            Bitmap none = GetSocial.getConfiguration().getBitmap("avatar.default-image");
            // Cid's image is served at once, so the avatar leaves the default bitmap as soon as it
            // arrives.
            waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() != none);
            Bitmap cids = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
            // Only now is Bob's stale image let through.
            release.countDown();
            assertTrue(slowServed.await(20, TimeUnit.SECONDS));
            // Gives a late callback for Bob's image time to reach the main looper before the
            // check.
            settle(300);
            // The same bitmap object must remain, so Bob's late answer did not overwrite Cid's
            // avatar.
            assertSame(cids, ((BitmapDrawable) avatar.getDrawable()).getBitmap());
        } finally {
            // Released again so that a server thread still waiting on the latch does not hold up
            // stop.
            release.countDown();
            images.stop(0);
            threads.shutdown();
        }
    }

    @Test
    public void rowsDateTodayYesterdayAndOlder() {
        long now = System.currentTimeMillis();
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long day = 24 * 60 * 60 * 1000L;
        ChatListRow listRow = new ChatListRow(context);
        TextView stamp = listRow.findViewById(ChatListRow.TIMESTAMP_ID);
        ChatRow row = new ChatRow(context);
        listRow.setDate(now);
        // The message row prefixes the time with the sender's name when one is given.
        row.setDate("Ann", now);
        assertEquals(format("HH:mm", now), stamp.getText().toString());
        assertTrue(texts(row).contains("Ann, " + format("HH:mm", now)));
        // One day back gives the word Yesterday in the list row.
        listRow.setDate(now - day);
        row.setDate(null, now - day);
        assertEquals("Yesterday", stamp.getText().toString());
        // Without a name, the message row shows the time followed by Yesterday.
        assertTrue(texts(row).contains(format("HH:mm, ", now - day) + " Yesterday"));
        listRow.setDate(now - 5 * day);
        row.setDate(null, now - 5 * day);
        // Five days back falls to the day and abbreviated month form.
        assertEquals(format("d LLL", now - 5 * day), stamp.getText().toString());
        assertTrue(texts(row).contains(format("HH:mm, d LLL", now - 5 * day)));
    }
}
