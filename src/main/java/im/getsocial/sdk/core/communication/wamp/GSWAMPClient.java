/*
 * Runs one WebSocket at a time speaking WAMP message arrays: opening sends HELLO, a WELCOME
 * registers the client procedure and flips the state to CONNECTED, and only then are requests
 * sent. Calls, publishes and subscribes each take a fresh id and park their listener until a
 * matching reply, an ERROR or a reset settles it. Socket callbacks are checked against the current
 * socket, so connect() can replace it without stale messages leaking in; a drop of the current one
 * clears all state, fails waiting requests and reopens a second later unless replaced.
 */
package im.getsocial.sdk.core.communication.wamp;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * WAMP v2 client (JSON over WebSocket) of the chat server. It joins as the signed-in user, keeps
 * the topic subscriptions of this connection, answers the server's calls through the RPC request
 * listeners, and connects again after a drop.
 */
public class GSWAMPClient {
    private static final String TAG = GSWAMPClient.class.getSimpleName();
    private static final String REALM = "getsocial";
    /**
     * The procedure registered after each WELCOME; every INVOCATION the server sends is handed to
     * the RPC request listeners.
     */
    private static final String CLIENT_PROCEDURE = "/chat/client_rpc";
    private static final long RECONNECT_DELAY_MILLIS = 1000;

    /**
     * WAMP v2 message type codes, the first element of every message array.
     */
    private static final int HELLO = 1, WELCOME = 2, ABORT = 3, ERROR = 8, PUBLISH = 16, PUBLISHED = 17,
            SUBSCRIBE = 32, SUBSCRIBED = 33, UNSUBSCRIBE = 34, EVENT = 36, CALL = 48, RESULT = 50,
            REGISTER = 64, INVOCATION = 68, YIELD = 70;

    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    private static final GSWAMPClient singleton = new GSWAMPClient();

    /**
     * Starts as DISCONNECTED so the first subscriber always gets a value.
     */
    private final BehaviorSubject<ConnectionState> connectionState = BehaviorSubject.create(ConnectionState.DISCONNECTED);
    private final Scheduler mainThread = Schedulers.from(new Handler(Looper.getMainLooper())::post);
    /**
     * A daemon thread used only to delay reconnects, so it never keeps the process alive.
     */
    private final ScheduledExecutorService reconnector = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GetSocial-wamp");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * One counter for every request kind and every connection, so ids never repeat; the first id
     * is 1.
     */
    private final AtomicLong requestIds = new AtomicLong();
    /** Calls and publishes waiting for their answer, by request id. */
    private final Map<Long, WAMPResultListener> pending = new ConcurrentHashMap<>();
    /** Subscribe requests waiting for their subscription id, by request id. */
    private final Map<Long, String> pendingTopics = new ConcurrentHashMap<>();
    /**
     * Listener per topic, present from subscribe() until unsubscribe, a failed subscribe or a
     * reset.
     */
    private final Map<String, WAMPResultListener> topicListeners = new ConcurrentHashMap<>();
    /**
     * Server subscription id per topic, filled in by SUBSCRIBED; EVENT messages are routed through
     * it.
     */
    private final Map<String, Long> topicSubscriptions = new ConcurrentHashMap<>();
    private final List<WAMPResultListener> rpcRequestListeners = new CopyOnWriteArrayList<>();

    private WebSocketClient socket;
    private String url;
    private String authId;

    public static GSWAMPClient getInstance() {
        return singleton;
    }

    /**
     * Connects to the chat server at url as the user authId, and again whenever the connection
     * drops, until connect is called with another address.
     */
    public void connect(String url, String authId) {
        WebSocketClient previous;
        synchronized (this) {
            this.url = url;
            this.authId = authId;
            previous = socket;
            socket = null;
        }
        // closed outside the lock: a closing socket holds its own lock while it reports the close
        if (previous != null) {
            // The old socket's later onClose finds that socket no longer equals it, so it
            // schedules no reconnect.
            previous.close();
            // Drops the old connection's subscriptions and fails its waiting requests before the
            // new socket opens.
            reset();
        }
        open();
    }

    private synchronized void open() {
        Draft_6455 draft = new Draft_6455(Collections.emptyList(), Collections.singletonList(new Protocol("wamp.2.json")));
        socket = new WebSocketClient(URI.create(url), draft) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // HELLO is [1, realm, details]; the details carry the user id and announce the
                // four client roles as empty objects.
                JsonObject details = new JsonObject();
                details.addProperty("authid", authId);
                JsonObject roles = new JsonObject();
                for (String role : new String[]{"caller", "callee", "publisher", "subscriber"}) {
                    roles.add(role, new JsonObject());
                }
                details.add("roles", roles);
                GSWAMPClient.send(this, message(HELLO, REALM, details));
            }

            @Override
            public void onMessage(String text) {
                // Every frame is a JSON array whose first element is the message type.
                handle(this, JsonParser.parseString(text).getAsJsonArray());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                dropped(this);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "connection: " + e);
            }
        };
        socket.connect();
    }

    /**
     * Only the current socket's close counts, so that a late close never resets a newer connection.
     */
    private synchronized void dropped(WebSocketClient closed) {
        if (closed != socket) {
            return;
        }
        // After one second the socket is reopened only if no connect() replaced it meanwhile; the
        // reopened socket becomes current, so its own drop schedules the next try.
        reconnector.schedule(() -> {
            synchronized (GSWAMPClient.this) {
                if (closed == socket) {
                    open();
                }
            }
        }, RECONNECT_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        reset();
    }

    /**
     * Everything of the lost connection is given up: its subscriptions and the calls still waiting.
     */
    private void reset() {
        topicListeners.clear();
        topicSubscriptions.clear();
        pendingTopics.clear();
        // Each id is removed before its listener is told, and a listener whose entry a concurrent
        // reply already took is skipped, so no request gets both an answer and a failure.
        for (Long id : pending.keySet()) {
            WAMPResultListener listener = pending.remove(id);
            if (listener != null) {
                listener.callOnFailure("Connection lost");
            }
        }
        setState(ConnectionState.DISCONNECTED);
    }

    private synchronized void setState(ConnectionState state) {
        if (connectionState.getValue() != state) {
            connectionState.onNext(state);
        }
    }

    private void handle(WebSocketClient client, JsonArray message) {
        if (client != socket) {
            return;
        }
        switch (message.get(0).getAsInt()) {
            case WELCOME:
                send(client, message(REGISTER, requestIds.incrementAndGet(), new JsonObject(), CLIENT_PROCEDURE));
                synchronized (this) {
                    // Checked again under the lock, since connect() may have swapped sockets after
                    // the check at the top.
                    if (client == socket) {
                        setState(ConnectionState.CONNECTED);
                    }
                }
                break;
            case ABORT:
                Log.e(TAG, "not welcome: " + message);
                break;
            case RESULT: {
                // RESULT is [50, request id, details, args, kwargs]; a result without kwargs
                // passes an empty object.
                WAMPResultListener listener = pending.remove(message.get(1).getAsLong());
                if (listener != null) {
                    listener.callOnSuccess(kwargs(message, 4));
                }
                break;
            }
            case PUBLISHED: {
                WAMPResultListener listener = pending.remove(message.get(1).getAsLong());
                if (listener != null) {
                    listener.callOnSuccess(new JsonObject());
                }
                break;
            }
            case ERROR: {
                JsonObject kwargs = kwargs(message, 6);
                // ERROR is [8, request type, request id, details, error uri, args, kwargs]; a
                // kwargs message wins over the error uri as the text the listener gets.
                fail(message.get(2).getAsLong(), kwargs.has("message") ? kwargs.get("message").getAsString() : message.get(4).getAsString());
                break;
            }
            case SUBSCRIBED: {
                // SUBSCRIBED is [33, request id, subscription id]; a request id already cleared by
                // a reset is ignored.
                String topic = pendingTopics.remove(message.get(1).getAsLong());
                if (topic != null) {
                    topicSubscriptions.put(topic, message.get(2).getAsLong());
                }
                break;
            }
            case EVENT: {
                long subscription = message.get(1).getAsLong();
                // EVENT is [36, subscription id, publication id, details, args, kwargs]; every
                // topic holding that subscription id and still having a listener receives the
                // kwargs.
                for (Map.Entry<String, Long> entry : topicSubscriptions.entrySet()) {
                    WAMPResultListener listener = topicListeners.get(entry.getKey());
                    if (entry.getValue() == subscription && listener != null) {
                        listener.callOnSuccess(kwargs(message, 5));
                    }
                }
                break;
            }
            case INVOCATION:
                // INVOCATION is [68, request id, registration id, details, args, kwargs]; every
                // listener gets the kwargs, and the YIELD with empty results goes out without
                // waiting for them.
                for (WAMPResultListener listener : rpcRequestListeners) {
                    listener.callOnSuccess(kwargs(message, 5));
                }
                send(client, message(YIELD, message.get(1).getAsLong(), new JsonObject(), new JsonArray(), new JsonObject()));
                break;
            default:
                break;
        }
    }

    /**
     * Gives the current state to each new subscriber, then every change, on the main thread.
     */
    public Observable<ConnectionState> getConnectionState() {
        return connectionState.observeOn(mainThread);
    }

    public boolean isConnected() {
        return connectionState.getValue() == ConnectionState.CONNECTED;
    }

    public void callRPC(String procedure, JsonObject argumentsKw, WAMPResultListener listener) {
        long id = requestIds.incrementAndGet();
        pending.put(id, listener);
        request(id, message(CALL, id, new JsonObject(), procedure, new JsonArray(), argumentsKw));
    }

    public void publish(String topic, JsonObject argumentsKw, WAMPResultListener listener, boolean excludeMe) {
        long id = requestIds.incrementAndGet();
        JsonObject options = new JsonObject();
        // acknowledge asks the server for PUBLISHED, which settles the listener; exclude_me
        // decides whether this client's own subscription receives the event.
        options.addProperty("acknowledge", true);
        options.addProperty("exclude_me", excludeMe);
        pending.put(id, listener);
        request(id, message(PUBLISH, id, options, topic, new JsonArray(), argumentsKw));
    }

    /**
     * The topic counts as subscribed from this call on; the listener gets the kwargs of each event.
     */
    public void subscribe(String topic, WAMPResultListener listener) {
        long id = requestIds.incrementAndGet();
        // Both maps are filled before sending, so a failed send finds the entries, removes the
        // listener again and reports the failure.
        topicListeners.put(topic, listener);
        pendingTopics.put(id, topic);
        request(id, message(SUBSCRIBE, id, new JsonObject(), topic));
    }

    public void unsubscribe(String topic) {
        topicListeners.remove(topic);
        Long subscription = topicSubscriptions.remove(topic);
        // Sent only once SUBSCRIBED has given an id; for a topic still waiting, nothing is sent
        // and its later events find no listener.
        if (subscription != null) {
            long id = requestIds.incrementAndGet();
            request(id, message(UNSUBSCRIBE, id, subscription));
        }
    }

    public boolean isSubscribedToTopic(String topic) {
        return topicListeners.containsKey(topic);
    }

    public void addWampRPCRequestListener(WAMPResultListener listener) {
        rpcRequestListeners.add(listener);
    }

    public void removeWampRPCRequestListener(WAMPResultListener listener) {
        rpcRequestListeners.remove(listener);
    }

    /**
     * Sends a request, or fails it at once when there is no connection to send it on.
     */
    private void request(long id, JsonArray message) {
        WebSocketClient client = socket;
        // Requests made before WELCOME fail at once rather than waiting for the connection.
        if (!isConnected() || client == null || !send(client, message)) {
            fail(id, "Not connected");
        }
    }

    /**
     * Ends the request: a call or publish fails, a subscription is dropped and its listener told.
     */
    private void fail(long id, String errorMessage) {
        WAMPResultListener listener = pending.remove(id);
        String topic = pendingTopics.remove(id);
        // A subscribe id maps to its topic, whose listener is taken out of topicListeners, so the
        // topic no longer counts as subscribed.
        if (topic != null) {
            listener = topicListeners.remove(topic);
        }
        if (listener != null) {
            listener.callOnFailure(errorMessage);
        }
    }

    private static boolean send(WebSocketClient client, JsonArray message) {
        // Exceptions from the socket, such as sending on one that is not open, are logged and
        // turned into false.
        try {
            client.send(message.toString());
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "send: " + e);
            return false;
        }
    }

    /**
     * Each part must be a JSON element, a number or a string; e.g. CALL, 7, {}, "p", [], kw gives
     * [48,7,{},"p",[],kw].
     */
    private static JsonArray message(Object... parts) {
        JsonArray array = new JsonArray();
        for (Object part : parts) {
            if (part instanceof JsonElement) {
                array.add((JsonElement) part);
            } else if (part instanceof Number) {
                array.add((Number) part);
            } else {
                array.add((String) part);
            }
        }
        return array;
    }

    /**
     * An absent or non-object element yields an empty object, so listeners never get null.
     */
    private static JsonObject kwargs(JsonArray message, int index) {
        return message.size() > index && message.get(index).isJsonObject() ? message.get(index).getAsJsonObject() : new JsonObject();
    }
}
