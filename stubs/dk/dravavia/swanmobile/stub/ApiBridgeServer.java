/*
 * Stand-in for the API bridge server, written for this project; it is not the real server. It
 * serves every path of ClientService, AlarmService and GroupService under /api/v1/ with in-memory
 * state, answers 401 unless the request carries BasicAuthOkHttpClient's Basic pair and 404 for any
 * other path, and reads its groups and their members from stubs/groups.json (relative to the
 * working directory). Tests start it in-process with start(0); on its own it runs with
 * main([port]), port 5000 by default, until killed.
 */
package dk.dravavia.swanmobile.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dk.dravavia.swanmobile.network.BasicAuthOkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Credentials;

/**
 * All state is guarded by this object's lock: requests and accessors are synchronized.
 */
public class ApiBridgeServer {

    public static final Path GROUPS_FILE = Paths.get("stubs", "groups.json");

    private static final String PREFIX = "/api/v1/clients/";
    private static final String AUTHORIZATION =
            Credentials.basic(BasicAuthOkHttpClient.USERNAME, BasicAuthOkHttpClient.PASSWORD);
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    /** Registration bodies (TokenId, DeviceType) by uid. */
    private final Map<String, JsonObject> registrations = new HashMap<>();
    private final Set<String> active = new HashSet<>();
    /** The last PhoneStatus body (from activation or statusack) by uid. */
    private final Map<String, JsonObject> statuses = new HashMap<>();
    private final Map<String, List<JsonObject>> acks = new HashMap<>();
    private final Map<String, List<JsonObject>> responses = new HashMap<>();
    private final Map<String, List<JsonObject>> keepAliveAcks = new HashMap<>();
    /** Member numbers by group id, in the data file's order; a subscribed uid is a member. */
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();

    public ApiBridgeServer(final int port, final Path groupsFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(groupsFile, StandardCharsets.UTF_8)) {
            for (JsonElement element : GSON.fromJson(reader, JsonArray.class)) {
                final Set<String> members = new LinkedHashSet<>();
                for (JsonElement member : element.getAsJsonObject().getAsJsonArray("members")) {
                    members.add(member.getAsJsonObject().get("memberNo").getAsString());
                }
                groups.put(element.getAsJsonObject().get("groupId").getAsString(), members);
            }
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on the port (0 picks a free one) with the groups of GROUPS_FILE.
     */
    public static ApiBridgeServer start(final int port) throws IOException {
        return new ApiBridgeServer(port, GROUPS_FILE);
    }

    public static void main(final String[] args) throws IOException {
        final ApiBridgeServer bridge = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("API bridge stand-in listening on port " + bridge.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int code = 401;
        String reply = null;
        if (AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            try {
                reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        read(exchange.getRequestBody()));
                code = reply == null ? 404 : 200;
            } catch (RuntimeException e) {
                // A body that is not the JSON the path expects.
                code = 400;
            }
        }
        final byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Returns the reply body ("" for none), or null for an unknown path.
     */
    private synchronized String answer(final String method, final String path, final String body) {
        if (!path.startsWith(PREFIX)) {
            return null;
        }
        final String[] parts = path.substring(PREFIX.length()).split("/", 2);
        if (parts.length < 2 || parts[0].isEmpty()) {
            return null;
        }
        final String uid = parts[0];
        switch (method + " " + parts[1]) {
            case "POST registration":
                registrations.put(uid, GSON.fromJson(body, JsonObject.class));
                return "";
            case "POST activation":
                statuses.put(uid, GSON.fromJson(body, JsonObject.class));
                active.add(uid);
                return "";
            case "DELETE activation":
                active.remove(uid);
                return "";
            case "POST statusack":
                statuses.put(uid, GSON.fromJson(body, JsonObject.class));
                return "";
            case "POST alarmack":
                return record(acks, uid, body);
            case "POST response":
                return record(responses, uid, body);
            case "POST keepaliveack":
                return record(keepAliveAcks, uid, body);
            case "GET groups":
                return groupsOf(uid).toString();
            case "POST groups/subscribe":
                return subscribe(uid, body, true);
            case "POST groups/unsubscribe":
                return subscribe(uid, body, false);
            default:
                return null;
        }
    }

    private static String record(final Map<String, List<JsonObject>> log, final String uid,
                                 final String body) {
        log.computeIfAbsent(uid, key -> new ArrayList<>()).add(GSON.fromJson(body, JsonObject.class));
        return "";
    }

    /**
     * The whole list comes in: subscribe signs the uid into the groups flagged isMember,
     * unsubscribe signs it out of the groups not flagged. Unknown group ids are skipped.
     */
    private String subscribe(final String uid, final String body, final boolean subscribe) {
        for (JsonElement element : GSON.fromJson(body, JsonArray.class)) {
            final JsonObject group = element.getAsJsonObject();
            final Set<String> members = groups.get(group.get("groupId").getAsString());
            if (members != null && group.get("isMember").getAsBoolean() == subscribe) {
                if (subscribe) {
                    members.add(uid);
                } else {
                    members.remove(uid);
                }
            }
        }
        return "";
    }

    private JsonArray groupsOf(final String uid) {
        final JsonArray array = new JsonArray();
        for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
            final JsonArray members = new JsonArray();
            for (String number : entry.getValue()) {
                final JsonObject member = new JsonObject();
                member.addProperty("memberNo", number);
                members.add(member);
            }
            final JsonObject group = new JsonObject();
            group.addProperty("groupId", entry.getKey());
            group.addProperty("isMember", entry.getValue().contains(uid));
            group.add("members", members);
            array.add(group);
        }
        return array;
    }

    private static String read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /*
     * Read-only views for tests.
     */

    public synchronized String token(final String uid) {
        final JsonObject registration = registrations.get(uid);
        return registration == null ? null : registration.get("TokenId").getAsString();
    }

    public synchronized Integer deviceType(final String uid) {
        final JsonObject registration = registrations.get(uid);
        return registration == null ? null : registration.get("DeviceType").getAsInt();
    }

    public synchronized boolean isActive(final String uid) {
        return active.contains(uid);
    }

    /** The last PhoneStatus as sent (keys BatteryLevel, GsmIdentity, ...), or null. */
    public synchronized JsonObject lastStatus(final String uid) {
        return statuses.get(uid);
    }

    /** AlarmNumber of each alarm ack, in arrival order. */
    public synchronized List<Integer> acks(final String uid) {
        return numbers(acks, uid);
    }

    /** AlarmNumber of each keep-alive ack, in arrival order. */
    public synchronized List<Integer> keepAliveAcks(final String uid) {
        return numbers(keepAliveAcks, uid);
    }

    /** Each response as sent (keys AlarmNumber and Response), in arrival order. */
    public synchronized List<JsonObject> responses(final String uid) {
        return new ArrayList<>(responses.getOrDefault(uid, new ArrayList<>()));
    }

    /** The member numbers of a group, subscribed uids included, or null for an unknown group. */
    public synchronized List<String> members(final String groupId) {
        final Set<String> members = groups.get(groupId);
        return members == null ? null : new ArrayList<>(members);
    }

    private static List<Integer> numbers(final Map<String, List<JsonObject>> log, final String uid) {
        final List<Integer> numbers = new ArrayList<>();
        for (JsonObject object : log.getOrDefault(uid, new ArrayList<>())) {
            numbers.add(object.get("AlarmNumber").getAsInt());
        }
        return numbers;
    }
}
