// Stands in for the game backend's chat server (WAMP v2, JSON over WebSocket) and its HTTP API, which can't be
// had here. One process, all state in memory, seeded from /stub-data.json; shapes as in the project's contract.
package im.getsocial.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.AttributeKey;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves an in-memory imitation of a chat backend: a JSON HTTP API for auth, identity lookup,
 * users and generated avatars, plus a WAMP v2 router over WebSocket, all seeded once from
 * /stub-data.json by the constructor. start() binds both servers and records the ports actually
 * bound, which the URLs it hands out then use. A WAMP HELLO whose authid is a known user opens a
 * Session; SUBSCRIBE, PUBLISH and CALL then act on the shared rooms, sessions and presence, which
 * are touched only under the instance lock. A published text message is stored, marks the room
 * unread for the other members and is sent as an EVENT to each subscribed member, or as a topic
 * notice to a member who only registered.
 */
public class ChatServerStub {
    private record User(String guid, String name, int chatVersion, List<String> follows) { }

    private record Msg(long id, long sentOn, String sender, String topic, String type, JsonObject content) { }

    private static final class Room {
        final String topic;
        final boolean pub;
        final Set<String> members = new LinkedHashSet<>();
        final List<Msg> history = new ArrayList<>();
        final Set<String> unread = new HashSet<>();
        final Set<String> muted = new HashSet<>();

        Room(String topic, boolean pub) {
            this.topic = topic;
            this.pub = pub;
        }
    }

    private static final class Session {
        final Channel conn;
        final String guid;
        final Map<String, Long> subs = new HashMap<>();
        long regId;

        Session(Channel conn, String guid) {
            this.conn = conn;
            this.guid = guid;
        }
    }

    /** A CALL that ends in a WAMP ERROR. */
    private static final class WampError extends RuntimeException {
        final String uri;

        WampError(String uri, String message) {
            super(message);
            this.uri = uri;
        }
    }

    private static final AttributeKey<Session> SESSION = AttributeKey.valueOf(Session.class.getName());

    private final String host;
    private int httpPort;
    private int wampPort;
    private HttpServer http;
    private EventLoopGroup wamp;

    // fixed after loading
    private final Map<String, Boolean> apps = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> identities = new HashMap<>();

    // chat state, guarded by this
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Integer> presence = new HashMap<>();
    private long nextMsgId = 1;
    private long nextRoom = 1;
    private long nextId = 1;

    public ChatServerStub(String host, int httpPort, int wampPort) {
        this.host = host;
        this.httpPort = httpPort;
        this.wampPort = wampPort;
        load();
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        httpPort = http.getAddress().getPort();
        // one thread serves every connection, so the frames to each peer leave in the order they are sent
        wamp = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        ChannelFuture bound = new ServerBootstrap().group(wamp).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
                                new WebSocketServerProtocolHandler("/", "wamp.2.json"), new Wamp());
                    }
                }).bind(host, wampPort).awaitUninterruptibly();
        if (!bound.isSuccess()) {
            stop();
            throw new IOException("WAMP server did not start on port " + wampPort, bound.cause());
        }
        wampPort = ((InetSocketAddress) bound.channel().localAddress()).getPort();
    }

    /** Closes both sockets; the in-memory state stays, and a later start() comes back on the same ports. */
    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (wamp != null) {
            // closes the listening socket and every connection
            wamp.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            wamp = null;
        }
        synchronized (this) {
            sessions.clear();
        }
    }

    public String getApiUrl() {
        return "http://" + host + ":" + httpPort;
    }

    public String getWampUrl() {
        return "ws://" + host + ":" + wampPort;
    }

    public String appKey() {
        return apps.keySet().iterator().next();
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("stub.host", "127.0.0.1");
        int port = Integer.getInteger("stub.port", 8080);
        int wampPort = Integer.getInteger("stub.wamp.port", port == 0 ? 0 : port + 1);
        ChatServerStub stub = new ChatServerStub(host, port, wampPort);
        stub.start();
        System.out.println("HTTP API: " + stub.getApiUrl());
        System.out.println("WAMP:     " + stub.getWampUrl());
        System.out.println("App key:  " + stub.appKey());
        Thread.currentThread().join();
    }

    // ---- data

    private void load() {
        JsonObject d = JsonParser.parseReader(new InputStreamReader(
                ChatServerStub.class.getResourceAsStream("/stub-data.json"), UTF_8)).getAsJsonObject();
        for (JsonElement e : d.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            apps.put(a.get("key").getAsString(), a.get("chat_enabled").getAsBoolean());
        }
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            String guid = u.get("guid").getAsString();
            users.put(guid, new User(guid, u.get("display_name").getAsString(), u.get("chat_version").getAsInt(),
                    strings(u.get("follows"))));
            if (u.has("identities")) {
                for (Map.Entry<String, JsonElement> i : u.getAsJsonObject("identities").entrySet()) {
                    identities.put(i.getKey() + "\n" + i.getValue().getAsString(), guid);
                }
            }
        }
        for (JsonElement e : d.getAsJsonArray("rooms")) {
            JsonObject o = e.getAsJsonObject();
            String topic = o.get("topic").getAsString();
            Room r = new Room(topic, topic.startsWith("g:"));
            r.members.addAll(strings(o.get("members")));
            r.unread.addAll(strings(o.get("unread")));
            for (JsonElement me : o.getAsJsonArray("messages")) {
                JsonObject m = me.getAsJsonObject();
                long id = m.get("id").getAsLong();
                r.history.add(new Msg(id, m.get("sent_on").getAsLong(), m.get("sender").getAsString(), topic, "text",
                        obj("text", m.get("text").getAsString())));
                nextMsgId = Math.max(nextMsgId, id + 1);
            }
            if (topic.startsWith("p:") && topic.substring(2).matches("\\d+")) {
                nextRoom = Math.max(nextRoom, Long.parseLong(topic.substring(2)) + 1);
            }
            rooms.put(topic, r);
        }
    }

    private String avatarUrl(String guid) {
        return getApiUrl() + "/avatars/" + guid + ".png";
    }

    private JsonObject userJson(User u) {
        JsonObject o = senderJson(u.guid);
        o.addProperty("chat_version", u.chatVersion);
        o.addProperty("following_count", u.follows.size());
        return o;
    }

    private JsonObject senderJson(String guid) {
        return obj("guid", guid, "display_name", users.get(guid).name, "avatar", avatarUrl(guid));
    }

    private JsonObject msgJson(Msg m) {
        return obj("id", String.valueOf(m.id), "sent_on", m.sentOn, "sender", senderJson(m.sender), "topic", m.topic,
                "type", m.type, "system", false, "content", m.content);
    }

    private JsonObject roomJson(Room r, String caller) {
        JsonArray participants = new JsonArray();
        for (String g : r.members) {
            participants.add(senderJson(g));
        }
        return obj("topic", r.topic, "public", r.pub, "unread", r.unread.contains(caller), "participants", participants,
                "last_msg", r.history.isEmpty() ? null : msgJson(r.history.get(r.history.size() - 1)));
    }

    private int presenceOf(String guid) {
        for (Session s : sessions) {
            if (s.guid.equals(guid)) {
                return presence.getOrDefault(guid, 1);
            }
        }
        return 0;
    }

    // ---- HTTP

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String[] parts = path.split("/");
            if (path.equals("/auth") && x.getRequestMethod().equals("POST")) {
                JsonObject b = JsonParser.parseReader(new InputStreamReader(x.getRequestBody(), UTF_8)).getAsJsonObject();
                Boolean chat = apps.get(str(b, "app_key"));
                User u = users.get(str(b, "user_guid"));
                if (chat == null || u == null) {
                    json(x, 403, obj("error", chat == null ? "unknown app key" : "unknown user"));
                } else {
                    json(x, 200, obj("app", obj("chat_enabled", chat), "user", userJson(u), "wamp", getWampUrl()));
                }
            } else if (path.equals("/guid")) {
                Map<String, String> q = query(x.getRequestURI().getRawQuery());
                String guid = identities.get(q.get("provider") + "\n" + q.get("id"));
                json(x, guid == null ? 404 : 200, guid == null ? obj("error", "no such identity") : obj("guid", guid));
            } else if (parts.length == 3 && parts[1].equals("avatars") && parts[2].endsWith(".png")
                    && users.containsKey(parts[2].substring(0, parts[2].length() - 4))) {
                reply(x, 200, "image/png", avatar(parts[2].substring(0, parts[2].length() - 4)));
            } else if (parts.length >= 3 && parts.length <= 4 && parts[1].equals("users")) {
                User u = users.get(parts[2]);
                if (u == null) {
                    json(x, 404, obj("error", "no such user"));
                } else if (parts.length == 3) {
                    json(x, 200, userJson(u));
                } else if (parts[3].equals("following")) {
                    JsonArray data = new JsonArray();
                    for (String g : u.follows) {
                        data.add(userJson(users.get(g)));
                    }
                    json(x, 200, obj("data", data));
                } else {
                    json(x, 404, obj("error", "not found"));
                }
            } else {
                json(x, 404, obj("error", "not found"));
            }
        } catch (RuntimeException e) {
            json(x, 400, obj("error", String.valueOf(e.getMessage())));
        } finally {
            x.close();
        }
    }

    private static byte[] avatar(String guid) throws IOException {
        int size = 64;
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, Color.HSBtoRGB((guid.hashCode() & 0xff) / 255f, 0.55f, 0.85f));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(p.substring(0, i), UTF_8), URLDecoder.decode(p.substring(i + 1), UTF_8));
            }
        }
        return q;
    }

    private static void json(HttpExchange x, int code, JsonElement body) throws IOException {
        reply(x, code, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    private static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
    }

    // ---- WAMP

    private final class Wamp extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            try {
                received(ctx.channel(), JsonParser.parseString(frame.text()).getAsJsonArray());
            } catch (RuntimeException e) {
                // a malformed frame is dropped
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            closed(ctx.channel());
        }
    }

    private synchronized void closed(Channel conn) {
        sessions.remove(conn.attr(SESSION).get());
    }

    /** A frame to a peer that went away meanwhile is dropped. */
    private static void send(Channel conn, JsonArray msg) {
        conn.writeAndFlush(new TextWebSocketFrame(msg.toString()));
    }

    private synchronized void received(Channel conn, JsonArray m) {
        int type = m.get(0).getAsInt();
        Session s = conn.attr(SESSION).get();
        if (type == 1 && s == null) {
            String guid = str(m.get(2).getAsJsonObject(), "authid");
            if (!users.containsKey(guid)) {
                send(conn, arr(3, new JsonObject(), "wamp.error.not_authorized"));
                conn.close();
                return;
            }
            s = new Session(conn, guid);
            conn.attr(SESSION).set(s);
            sessions.add(s);
            // The WELCOME carries empty Details and the HELLO realm is never read, whereas WAMP v2
            // has a router announce its roles in WELCOME.Details.
            send(conn, arr(2, nextId++, new JsonObject()));
            return;
        }
        if (s == null) {
            return;
        }
        long req = m.size() > 1 ? m.get(1).getAsLong() : 0;
        switch (type) {
            case 6 -> {
                send(conn, arr(6, new JsonObject(), "wamp.close.goodbye_and_out"));
                conn.close();
            }
            case 16 -> publish(s, req, m);
            case 32 -> {
                String topic = m.get(3).getAsString();
                Long id = s.subs.get(topic);
                if (id == null) {
                    s.subs.put(topic, id = nextId++);
                }
                send(conn, arr(33, req, id));
            }
            case 34 -> {
                long id = m.get(2).getAsLong();
                if (s.subs.values().remove(id)) {
                    send(conn, arr(35, req));
                } else {
                    send(conn, error(34, req, "wamp.error.no_such_subscription", "no subscription " + id));
                }
            }
            case 48 -> {
                JsonObject kw = m.size() > 5 ? m.get(5).getAsJsonObject() : new JsonObject();
                try {
                    JsonObject out = call(s.guid, m.get(3).getAsString(), kw);
                    send(conn, arr(50, req, new JsonObject(), new JsonArray(), out));
                } catch (WampError e) {
                    send(conn, error(48, req, e.uri, e.getMessage()));
                } catch (RuntimeException e) {
                    send(conn, error(48, req, "wamp.error.invalid_argument", String.valueOf(e.getMessage())));
                }
            }
            case 64 -> {
                // The procedure URI in the REGISTER is ignored, and each new REGISTER replaces the
                // session's single registration id. A WAMP router keeps each registration and
                // routes CALLs to it, while here every CALL is answered by call() and the id is
                // used only for the topic notices in publish().
                s.regId = nextId++;
                send(conn, arr(65, req, s.regId));
            }
            default -> { } // YIELD and anything else: accepted, nothing to do
        }
    }

    private static JsonArray error(int requestType, long req, String uri, String message) {
        return arr(8, requestType, req, new JsonObject(), uri, new JsonArray(), obj("message", message));
    }

    private void publish(Session s, long req, JsonArray m) {
        JsonObject options = m.get(2).getAsJsonObject();
        boolean ack = options.has("acknowledge") && options.get("acknowledge").getAsBoolean();
        boolean excludeMe = !options.has("exclude_me") || options.get("exclude_me").getAsBoolean();
        String topic = m.get(3).getAsString();
        JsonObject kw = m.size() > 5 ? m.get(5).getAsJsonObject() : new JsonObject();
        Room r = rooms.get(topic);
        if (r == null || !r.members.contains(s.guid)) {
            if (ack) {
                send(s.conn, error(16, req, "wamp.error.not_authorized",
                        r == null ? "no room " + topic : "not a member of " + topic));
            }
            return;
        }
        String type = kw.has("_type") ? kw.get("_type").getAsString() : "text";
        JsonObject content = kw.has("_content") ? kw.getAsJsonObject("_content") : new JsonObject();
        Msg msg = new Msg(nextMsgId++, System.currentTimeMillis() / 1000, s.guid, topic, type, content);
        boolean text = type.equals("text");
        if (text) {
            r.history.add(msg);
            r.unread.addAll(r.members);
            r.unread.remove(s.guid);
        }
        if (ack) {
            send(s.conn, arr(17, req, msg.id));
        }
        JsonObject json = msgJson(msg);
        for (Session o : sessions) {
            if (o == s && excludeMe || !r.members.contains(o.guid) || r.muted.contains(o.guid)) {
                continue;
            }
            Long sub = o.subs.get(topic);
            if (sub != null) {
                send(o.conn, arr(36, sub, msg.id, new JsonObject(), new JsonArray(), json));
            } else if (text && o != s && o.regId != 0) {
                // This INVOCATION answers no CALL: it is sent on its own to tell a registered
                // member that a text message reached the topic. In WAMP, a router sends INVOCATION
                // only to carry a caller's CALL to the callee that registered the procedure.
                send(o.conn, arr(68, nextId++, o.regId, new JsonObject(), new JsonArray(), obj("topic", topic)));
            }
        }
    }

    private JsonObject call(String caller, String procedure, JsonObject kw) {
        String topic = str(kw, "_topic");
        Room r = rooms.get(topic);
        switch (procedure) {
            case "/chat/discovery": {
                JsonArray data = new JsonArray();
                for (Room room : rooms.values()) {
                    if (room.members.contains(caller) && !room.muted.contains(caller)) {
                        data.add(roomJson(room, caller));
                    }
                }
                return obj("data", data);
            }
            case "/chat/get_history": {
                if (r == null || !r.members.contains(caller)) {
                    return obj("error_code", r == null ? 404 : 403,
                            "error_msg", r == null ? "no room " + topic : "not a member of " + topic);
                }
                String offset = str(kw, "_offset");
                long before = offset.isEmpty() ? Long.MAX_VALUE : Long.parseLong(offset);
                int limit = kw.has("_limit") ? kw.get("_limit").getAsInt() : 20;
                JsonArray data = new JsonArray();
                for (int i = r.history.size() - 1; i >= 0 && data.size() < limit; i--) {
                    if (r.history.get(i).id < before) {
                        data.add(msgJson(r.history.get(i)));
                    }
                }
                return obj("data", data);
            }
            case "/chat/update_ts":
                if (r != null) {
                    r.unread.remove(caller);
                }
                return new JsonObject();
            case "/chat/subscribe": {
                Set<String> uids = new LinkedHashSet<>(strings(kw.get("_uids")));
                uids.add(caller);
                for (String g : uids) {
                    if (!users.containsKey(g)) {
                        throw new WampError("wamp.error.invalid_argument", "unknown user " + g);
                    }
                }
                if (r == null && topic.startsWith("p:")) {
                    for (Room room : rooms.values()) {
                        if (!room.pub && room.members.equals(uids)) {
                            r = room;
                        }
                    }
                    if (r == null) {
                        while (rooms.containsKey("p:" + nextRoom)) {
                            nextRoom++;
                        }
                        r = new Room("p:" + nextRoom++, false);
                    }
                } else if (r == null && topic.startsWith("g:") && topic.length() > 2) {
                    r = new Room(topic, true);
                } else if (r == null) {
                    throw new WampError("wamp.error.invalid_argument", "bad topic " + topic);
                }
                rooms.put(r.topic, r);
                r.members.addAll(uids);
                return obj("topic", r.topic);
            }
            case "/chat/leave_room":
                if (r == null) {
                    return obj("status", 404);
                }
                for (String g : strings(kw.get("_uids"))) {
                    r.members.remove(g);
                    r.unread.remove(g);
                    r.muted.remove(g);
                }
                return obj("status", 200);
            case "/chat/mute":
            case "/chat/unmute":
                if (r != null && procedure.equals("/chat/mute")) {
                    r.muted.add(caller);
                } else if (r != null) {
                    r.muted.remove(caller);
                }
                return new JsonObject();
            case "/chat/change_presence":
                presence.put(caller, kw.get("_status").getAsInt());
                return new JsonObject();
            case "/chat/room_info":
                if (r == null) {
                    throw new WampError("wamp.error.invalid_argument", "no room " + topic);
                }
                return obj("data", roomJson(r, caller));
            case "charon.presence": {
                JsonObject out = new JsonObject();
                for (String g : strings(kw.get("_uids"))) {
                    out.addProperty(g, presenceOf(g));
                }
                return out;
            }
            default:
                throw new WampError("wamp.error.no_such_procedure", "no procedure " + procedure);
        }
    }

    // ---- JSON helpers

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement s : e.getAsJsonArray()) {
                out.add(s.getAsString());
            }
        }
        return out;
    }

    private static JsonElement el(Object o) {
        if (o == null) {
            return JsonNull.INSTANCE;
        } else if (o instanceof JsonElement e) {
            return e;
        } else if (o instanceof Number n) {
            return new JsonPrimitive(n);
        } else if (o instanceof Boolean b) {
            return new JsonPrimitive(b);
        }
        return new JsonPrimitive(o.toString());
    }

    private static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            a.add(el(o));
        }
        return a;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], el(keysAndValues[i + 1]));
        }
        return o;
    }
}
