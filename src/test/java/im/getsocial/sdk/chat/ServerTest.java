/*
 * Base for tests against the chat server: before each test it starts a ChatServerStub and records
 * ChatManager's observers. After each test it takes down, in order, the views, the peers and the
 * server. Sign-in waits both for the library's sign-in and for a room discovery, so tests begin
 * with the right user's rooms. Peer is a raw WAMP client acting as a second user: it records
 * events and invocations and blocks on the answer to each request. Every wait pumps the
 * Robolectric main looper between short real sleeps, so network threads run and the main-thread
 * work they queue is done.
 */
package im.getsocial.sdk.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.stubs.ChatServerStub;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Each test gets a fresh server stand-in on free loopback ports; the library signs in to it as
 * the real app would. The main thread is the test's, so waiting idles its looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * Every activity handed out by activity(), so that closeViews can go back from the views on
     * them. The field is static because the static helpers are also used by tests that do not
     * extend this class.
     */
    private static final List<Activity> activities = new ArrayList<>();
    protected ChatServerStub server;
    /**
     * Each Peer created during the test, closed in stopServer.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * The observers registered before the test; every observer added during the test is dropped in
     * stopServer.
     */
    private List<WeakReference<ChatManagerObserver>> observers;

    @Before
    public void startServer() throws Exception {
        // Taken before the server starts, so that nothing from this test is in it.
        observers = new ArrayList<>(ChatManager.getInstance().getObservers());
        server = new ChatServerStub("127.0.0.1", 0, 0);
        server.start();
    }

    @After
    public void stopServer() {
        // the views opened here must not hear later tests' messages
        ChatManager.getInstance().getObservers().retainAll(observers);
        closeViews();
        // Peers close before the server stops.
        for (Peer peer : peers) {
            peer.close();
        }
        server.stop();
        // the next test starts once the library has seen this connection end and heard of it
        waitFor(() -> !GSWAMPClient.getInstance().isConnected());
        // A short extra run for the library's disconnect handling to finish.
        settle(100);
    }

    /** Signs the library in; true when the sign-in succeeded. */
    protected boolean signIn(String appKey, String user) {
        // 0 while pending, 1 after sign-in succeeds, -1 after it fails, 2 once rooms are
        // discovered.
        final int[] outcome = {0};
        GetSocial.getInstance().signIn(server.getApiUrl(), appKey, user, new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                outcome[0] = 1;
            }

            @Override
            protected void onFailure(OperationBase operation) {
                outcome[0] = -1;
            }
        });
        // Stops waiting on either success or failure.
        waitFor(() -> outcome[0] != 0);
        if (outcome[0] == 1) {
            // the rooms of a user signed in by an earlier test are replaced by this user's
            ChatManager.getInstance().discoverRooms(new ChatGeneralObserver(true) {
                @Override
                protected void onSuccess(Object... args) {
                    outcome[0] = 2;
                }

                @Override
                protected void onFailure(String errorMessage) {
                }
            });
            // A failed discovery never sets 2, so this wait runs out and the test fails.
            waitFor(() -> outcome[0] == 2);
        }
        // True only when both sign-in and discovery succeeded.
        return outcome[0] == 2;
    }

    protected void signIn(String user) {
        // Signs in with the server's own app key and fails the test if that does not work.
        assertTrue(signIn(server.appKey(), user));
    }

    protected static Activity activity() {
        // setup() takes the activity through create, start and resume, so views can be shown on
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activities.add(activity);
        return activity;
    }

    /** Goes back from every view shown over the activities, so that none joins rooms any more. */
    protected static void closeViews() {
        for (Activity activity : activities) {
            // Looks up the first ContentView again after each previous(), until none is left.
            for (ContentView view; (view = find(activity.findViewById(android.R.id.content), ContentView.class)) != null; ) {
                view.previous();
            }
        }
        activities.clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the condition holds or 20 s have passed, in which case the test fails with
     * "timed out". The looper is idled before each check, so queued callbacks have run.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads time between polls.
            sleep(20);
        }
    }

    /** Lets the main looper and the network run for a while. */
    protected static void settle(long millis) {
        // Idles about every 20 ms until the time is up, then once more, so work queued at the end
        // still runs.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; sleep(20)) {
            idle();
        }
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The texts of the visible text views under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree. TextView subclasses such as EditText
        // and Button count too, walked depth first.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** The first view of the type under the view, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth first, pre-order, and the starting view itself can match.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    protected Peer peer(String user) throws Exception {
        Peer peer = new Peer(user);
        // Kept so that stopServer closes it.
        peers.add(peer);
        return peer;
    }

    /**
     * A second party: a plain WAMP client signed in as another user.
     */
    protected class Peer extends WebSocketClient {
        /**
         * Sent as the authid in HELLO.
         */
        private final String user;
        /**
         * Request ids start at 1.
         */
        private final AtomicInteger ids = new AtomicInteger();
        /**
         * Futures waiting for answers, keyed by request id; the socket thread completes them.
         */
        private final Map<Integer, CompletableFuture<JsonArray>> answers = new ConcurrentHashMap<>();
        /**
         * Completed when the server's WELCOME arrives.
         */
        private final CompletableFuture<Void> welcome = new CompletableFuture<>();
        /**
         * The kwargs of each EVENT received; a copy-on-write list because the socket thread writes
         * while the test thread reads.
         */
        public final List<JsonObject> events = new CopyOnWriteArrayList<>();
        /**
         * The kwargs of each INVOCATION for the procedure registered in the constructor.
         */
        public final List<JsonObject> invocations = new CopyOnWriteArrayList<>();

        Peer(String user) throws Exception {
            // Offers the wamp.2.json subprotocol and no extensions.
            super(URI.create(server.getWampUrl()), new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("wamp.2.json"))));
            this.user = user;
            connectBlocking(20, TimeUnit.SECONDS);
            // onOpen sends HELLO, so this waits until the session is welcomed.
            welcome.get(20, TimeUnit.SECONDS);
            // A WAMP REGISTER (64) of /chat/client_rpc; returns once the server answers.
            request("[64,%d,{},\"/chat/client_rpc\"]");
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // A WAMP HELLO (1) for realm getsocial carrying this peer's user as authid.
            send("[1,\"getsocial\",{\"authid\":\"" + user + "\"}]");
        }

        @Override
        public void onMessage(String text) {
            JsonArray message = JsonParser.parseString(text).getAsJsonArray();
            // The first element is the WAMP message type.
            switch (message.get(0).getAsInt()) {
                case 2:
                    welcome.complete(null);
                    break;
                // EVENT (36) carries the publication kwargs at index 5.
                case 36:
                    events.add(message.get(5).getAsJsonObject());
                    break;
                // INVOCATION (68) carries its kwargs at index 5 as well.
                case 68:
                    invocations.add(message.get(5).getAsJsonObject());
                    break;
                // ERROR (8) holds the failed request's id at index 2; completing it makes the
                // waiting request return the error instead of timing out.
                case 8:
                    answers.get(message.get(2).getAsInt()).complete(message);
                    break;
                default:
                    // RESULT, SUBSCRIBED, PUBLISHED and REGISTERED carry the request id at index
                    // 1; answers matching no waiting request are ignored.
                    CompletableFuture<JsonArray> answer = answers.get(message.get(1).getAsInt());
                    if (answer != null) {
                        answer.complete(message);
                    }
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }

        /** Sends the message with its request id put in for %d, and waits for the answer. */
        private JsonArray request(String format) throws Exception {
            // The future is stored before sending, so an answer cannot arrive before it is
            // registered.
            int id = ids.incrementAndGet();
            CompletableFuture<JsonArray> answer = new CompletableFuture<>();
            answers.put(id, answer);
            send(String.format(format, id));
            // Waits up to 20 s; a TimeoutException propagates to the test.
            return answer.get(20, TimeUnit.SECONDS);
        }

        public JsonObject call(String procedure, String kwargs) throws Exception {
            // A WAMP CALL (48) with empty args; returns the RESULT's kwargs at index 4.
            return request("[48,%d,{},\"" + procedure + "\",[]," + kwargs + "]").get(4).getAsJsonObject();
        }

        public void subscribe(String topic) throws Exception {
            // A WAMP SUBSCRIBE (32); returns once SUBSCRIBED arrives.
            request("[32,%d,{},\"" + topic + "\"]");
        }

        public void say(String topic, String text) throws Exception {
            // Wraps the text in the _type and _content kwargs that chat messages use.
            publish(topic, "{\"_type\":\"text\",\"_content\":{\"text\":\"" + text + "\"}}");
        }

        public void publish(String topic, String kwargs) throws Exception {
            // A WAMP PUBLISH (16). acknowledge makes the server answer with PUBLISHED, which
            // request waits for, and exclude_me keeps the event from coming back to this peer.
            request("[16,%d,{\"acknowledge\":true,\"exclude_me\":true},\"" + topic + "\",[]," + kwargs + "]");
        }
    }
}
