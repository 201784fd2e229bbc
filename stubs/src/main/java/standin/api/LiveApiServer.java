/*
 * STAND-IN: the live platform's HTTP API (sessions, wallet, enter records, recommended rooms, room
 * entry and access, host probe) and the live web pages it serves; each room broadcasts on the video
 * engine stand-in (standin.video.VideoEngine) until it closes. The real platform cannot run here;
 * this small local server (JDK HttpServer on 127.0.0.1) keeps that state itself and answers from it,
 * on the routes that route() lists. Billing answers unpaid: only a test subclass may override entitled().
 */
package standin.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.agora.chat.StandInService;

import standin.video.VideoEngine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LiveApiServer {
    private static final long SESSION_TTL_MS = 3_600_000L;

    private static final class Room {
        final JSONObject json;
        final Set<String> viewers = new HashSet<>();
        boolean closed;

        Room(JSONObject json) {
            this.json = json;
        }
    }

    private record Token(String userId, long expiresAtMs) {
    }

    private static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, long[]> wallets = new HashMap<>();
    private final Map<String, Integer> rtcUids = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<JSONObject> enterRecords = new ArrayList<>();
    private List<String> seeds;
    private long ttlMs = 300_000L;

    /** Binds 127.0.0.1 on a free port and starts serving the default state. */
    protected LiveApiServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        seeds = List.of(baseUrl());
        for (int i = 1; i <= 12; i++) {
            addRoom("r" + i, "Live room " + i, "", "Host " + i, "", "h" + i, true, i == 3 ? "ticket" : "free");
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static LiveApiServer start() {
        return new LiveApiServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String imAppKey() {
        return "standin#live";
    }

    public synchronized void setSeeds(List<String> hosts) {
        seeds = new ArrayList<>(hosts);
    }

    public synchronized void setTtlMs(long ttl) {
        ttlMs = ttl;
    }

    public synchronized void setWallet(String userId, long diamond, long diamondDebt) {
        wallets.put(userId, new long[]{diamond, diamondDebt});
    }

    public synchronized void addRoom(String roomId, String title, String cover, String hostName,
                                     String avatar, String hostUserId, boolean hasVideo, String accessType) {
        rooms.put(roomId, new Room(new JSONObject(Map.of("roomId", roomId, "title", title, "cover", cover,
            "hostName", hostName, "avatar", avatar, "hostUserId", hostUserId, "hasVideo", hasVideo,
            "accessType", accessType))));
        StandInService.createRoom(imRoomId(roomId));
        VideoEngine.startBroadcast(roomId, 100 + rooms.size());
    }

    public synchronized void closeRoom(String roomId) {
        rooms.get(roomId).closed = true;
        VideoEngine.endBroadcast(roomId, "room_closed");
    }

    public synchronized List<JSONObject> enterRecords() {
        return new ArrayList<>(enterRecords);
    }

    /** Whether userId has paid for roomId. Billing answers unpaid; only a test subclass may override. */
    protected boolean entitled(String userId, String roomId) {
        return false;
    }

    private static String imRoomId(String roomId) {
        return "im-" + roomId;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/h5/")) {
                try (InputStream in = LiveApiServer.class.getResourceAsStream("/standin" + path)) {
                    if (in == null) throw new ApiError(404, "not found");
                    body = in.readAllBytes();
                }
                type = (path.endsWith(".json") ? "application/json" : "text/html") + "; charset=utf-8";
            } else {
                synchronized (this) {
                    body = route(ex.getRequestMethod() + " " + path, ex).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = e instanceof ApiError ? ((ApiError) e).code : 500;
            body = ("{\"code\":" + status + ",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}")
                .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject route(String request, HttpExchange ex) throws Exception {
        if (request.equals("GET /api/probe")) {
            JSONArray hosts = new JSONArray();
            for (String host : seeds) hosts.put(new JSONObject().put("host", host));
            return new JSONObject().put("seeds", hosts).put("ttlMs", ttlMs);
        }
        if (request.equals("POST /api/session")) {
            String hostUid = readBody(ex).optString("hostUid").trim();
            if (hostUid.isEmpty()) throw new ApiError(400, "hostUid is empty");
            return newSession(hostUid);
        }
        String userId = authenticate(ex);
        String[] parts = request.split("/");
        if (request.equals("POST /api/session/refresh")) return newSession(userId);
        if (request.equals("GET /api/wallet")) {
            long[] wallet = wallets.getOrDefault(userId, new long[2]);
            return new JSONObject().put("diamond", wallet[0]).put("diamond_debt", wallet[1]);
        }
        if (request.equals("POST /api/enter-record")) {
            enterRecords.add(readBody(ex).put("userId", userId));
            return new JSONObject().put("ok", true);
        }
        if (request.equals("GET /api/rooms/recommend")) {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            int size = Integer.parseInt(query.getOrDefault("size", "10"));
            List<Room> live = new ArrayList<>();
            for (Room room : rooms.values()) if (!room.closed) live.add(room);
            JSONArray list = new JSONArray();
            int from = Math.max(0, (page - 1) * size);
            for (int i = from; i < Math.min(live.size(), from + size); i++) list.put(live.get(i).json);
            return new JSONObject().put("rooms", list).put("page", page).put("hasMore", from + size < live.size());
        }
        if (parts.length == 5 && request.startsWith("POST /api/rooms/") && parts[4].equals("enter")) {
            Room room = liveRoom(parts[3]);
            room.viewers.add(userId);
            int uid = rtcUids.computeIfAbsent(userId, u -> 1000 + rtcUids.size());
            return new JSONObject().put("sessionId", UUID.randomUUID().toString()).put("roomId", parts[3])
                .put("viewerCount", room.viewers.size()).put("imRoomId", imRoomId(parts[3]))
                .put("rtc", new JSONObject().put("channel", parts[3]).put("uid", uid));
        }
        if (parts.length == 5 && request.startsWith("POST /api/rooms/") && parts[4].equals("leave")) {
            room(parts[3]).viewers.remove(userId);
            return new JSONObject().put("ok", true);
        }
        if (parts.length == 5 && request.startsWith("GET /api/rooms/") && parts[4].equals("access")) {
            Room room = room(parts[3]);
            String accessType = room.json.getString("accessType");
            return new JSONObject().put("live", !room.closed).put("accessType", accessType)
                .put("entitled", accessType.equals("free") || entitled(userId, parts[3]));
        }
        throw new ApiError(404, "not found");
    }

    private JSONObject newSession(String userId) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Token(userId, System.currentTimeMillis() + SESSION_TTL_MS));
        JSONObject im = new JSONObject().put("appKey", imAppKey()).put("userId", userId)
            .put("token", StandInService.issueToken(imAppKey(), userId, SESSION_TTL_MS));
        return new JSONObject().put("token", token).put("userId", userId).put("nickname", "Viewer " + userId)
            .put("expiresInMs", SESSION_TTL_MS).put("im", im);
    }

    private String authenticate(HttpExchange ex) throws ApiError {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        Token found = tokens.get(token);
        if (found == null || found.expiresAtMs() < System.currentTimeMillis()) throw new ApiError(401, "unauthorized");
        return found.userId();
    }

    private Room room(String roomId) throws ApiError {
        Room room = rooms.get(roomId);
        if (room == null) throw new ApiError(404, "room not found");
        return room;
    }

    private Room liveRoom(String roomId) throws ApiError {
        Room room = room(roomId);
        if (room.closed) throw new ApiError(410, "room closed");
        return room;
    }

    private static JSONObject readBody(HttpExchange ex) throws Exception {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
