// Stand-in for the app's backend: its Cloud Endpoints services (userEndpointApi, notificationApi
// v2, toneApi, purchasedToneApi, userToneEndpointApi, sonosControl, analytics,
// userTokenEndpointApi, messaging), the blob server (/serve), the text-to-speech server
// (/ttsFile), a small file store for the Firebase Storage stand-in (/storage/) and the Sonos
// sign-in page (/sonos/signin). Everything is kept in memory. It listens on 127.0.0.1 only.
package bralelix.renvivex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

/**
 * In-memory backend on http://127.0.0.1:port/. Set the system property {@value #PROPERTY} to
 * {@link #url()} (see {@link #setSystemProperties()}) and the app's clients, blob downloads and
 * TTS requests come here; {@value #STORAGE_PROPERTY} is {@link #storageUrl()}.
 *
 * <p>Wire rules it follows: request bodies may be gzipped; int64 fields travel as JSON strings;
 * lists always carry "items"; an unknown user answers 204 so the client returns null.
 */
public class BackendServer {
    public static final String PROPERTY = "renvivex.backend.url";
    public static final String STORAGE_PROPERTY = "renvivex.storage.url";

    /** Names of the default tones; they equal the app's strings PA_tone, SMS_tone, Call_tone, Calendar_tone, emergency_tone. */
    public static final String PA_TONE = "PA";
    public static final String SMS_TONE = "SMS";
    public static final String CALL_TONE = "Call";
    public static final String CALENDAR_TONE = "Calendar";
    public static final String EMERGENCY_TONE = "Emergency";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final String STORAGE_ROOT = "storage.googleapis.com";

    /** The pictures the app loads from the backend's address, each a placeholder in images/. */
    private static final Map<String, String> PICTURES = Map.of(
            "/YOUR_PROJECT_ID.appspot.com/intro_slides/slide1.png", "images/slide1.png",
            "/YOUR_PROJECT_ID.appspot.com/intro_slides/not_broadcast_gif.gif", "images/not_broadcast_gif.gif",
            "/YOUR_PROJECT_ID.appspot.com/intro_slides/not_settings.gif", "images/not_settings.gif",
            "/example-project.appspot.com/images/ET_cartoon.png", "images/ET_cartoon.png");

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    private final AtomicLong nextId = new AtomicLong(1000);
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Map<Long, JsonObject>> notifications = new LinkedHashMap<>();
    private final Map<Long, JsonObject> tones = new LinkedHashMap<>();
    private final Map<String, byte[]> blobs = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> purchases = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> userTones = new LinkedHashMap<>();
    private final List<JsonObject> players = new ArrayList<>();
    private final List<String> sonosLinked = new ArrayList<>();
    private final Map<String, String> sonosCodes = new LinkedHashMap<>();
    private final List<JsonObject> broadcasts = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private final List<String> familyInvites = new ArrayList<>();
    private final Map<String, String> userTokens = new LinkedHashMap<>();
    private final List<JsonObject> ttsRequests = new ArrayList<>();
    private final Map<String, byte[]> ttsFiles = new LinkedHashMap<>();
    private final Map<String, byte[]> storage = new TreeMap<>();

    /** A server on a free port. */
    public BackendServer() {
        this(0);
    }

    /** A server on the given port; 0 picks a free one. */
    public BackendServer(int port) {
        this.requestedPort = port;
        addTone(PA_TONE, null, new double[]{659.3, 523.3, 392.0});
        addTone(SMS_TONE, null, new double[]{1318.5, 0, 1318.5});
        addTone(CALL_TONE, null, new double[]{440, 480, 440, 480, 0, 440, 480, 440, 480});
        addTone(CALENDAR_TONE, null, new double[]{784.0, 987.8, 1174.7});
        addTone(EMERGENCY_TONE, null, new double[]{960, 770, 960, 770, 960, 770});
        addTone("Doorbell", null, new double[]{659.3, 523.3});
        addTone("Chime", null, new double[]{523.3, 659.3, 784.0, 1046.5});
        addTone("Marimba", 0.99, new double[]{392.0, 523.3, 659.3, 784.0, 1046.5});
        addTone("Harp", 0.99, new double[]{261.6, 329.6, 392.0, 523.3, 659.3, 784.0});
        addTone("Arcade", 1.99, new double[]{1046.5, 0, 1318.5, 1568.0, 2093.0});
        addPlayer("RINCON_STANDIN00001:1", "Kitchen", "PLAYBACK", "AUDIO_CLIP");
        addPlayer("RINCON_STANDIN00002:1", "Living Room", "PLAYBACK", "AUDIO_CLIP");
        addPlayer("RINCON_STANDIN00003:1", "Bedroom", "PLAYBACK");
    }

    // ------------------------------------------------------------------ lifecycle

    public synchronized BackendServer start() throws IOException {
        if (server != null) {
            return this;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The root, e.g. "http://127.0.0.1:8080/": the value for {@value #PROPERTY}. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The root the Endpoints clients use: url() + "_ah/api/". */
    public String apiRoot() {
        return url() + "_ah/api/";
    }

    /**
     * The file store, url() + "storage.googleapis.com" (no trailing slash): the value for
     * {@value #STORAGE_PROPERTY}. It carries the storage host's name, as the app takes addresses
     * holding "googleapis" for stored objects that are played from where they are.
     */
    public String storageUrl() {
        return url() + STORAGE_ROOT;
    }

    /** Points the app at this server: sets {@value #PROPERTY} and {@value #STORAGE_PROPERTY}. */
    public BackendServer setSystemProperties() {
        System.setProperty(PROPERTY, url());
        System.setProperty(STORAGE_PROPERTY, storageUrl());
        return this;
    }

    /** Runs the server until the process ends. Argument: the port (default 0, a free one). */
    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("BackendServer listening on " + s.url());
    }

    // ------------------------------------------------------------------ state for tests

    /** A copy of the stored registration record, or null. */
    public synchronized JsonObject user(String email) {
        JsonObject u = users.get(email);
        return u == null ? null : u.deepCopy();
    }

    /** Stores or merges a registration record as an insert from the app would. */
    public synchronized JsonObject putUser(JsonObject record) {
        return upsertUser(record).deepCopy();
    }

    /** The notification rules stored for the user, ordered by localId. */
    public synchronized List<JsonObject> notifications(String email) {
        Map<Long, JsonObject> m = notifications.get(email);
        List<JsonObject> out = new ArrayList<>();
        if (m != null) {
            new TreeMap<>(m).values().forEach(n -> out.add(n.deepCopy()));
        }
        return out;
    }

    public synchronized List<JsonObject> freeTones() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : tones.values()) {
            if (!t.has("price")) {
                out.add(t.deepCopy());
            }
        }
        return out;
    }

    public synchronized List<JsonObject> paidTones() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : tones.values()) {
            if (t.has("price")) {
                out.add(t.deepCopy());
            }
        }
        return out;
    }

    public synchronized JsonObject tone(long id) {
        JsonObject t = tones.get(id);
        return t == null ? null : t.deepCopy();
    }

    public synchronized JsonObject toneByName(String name) {
        for (JsonObject t : tones.values()) {
            if (t.get("name").getAsString().equals(name)) {
                return t.deepCopy();
            }
        }
        return null;
    }

    /** The audio served at /serve?blob-key=key, or null. */
    public synchronized byte[] blob(String key) {
        return blobs.get(key);
    }

    /**
     * Adds a tone with a generated WAV blob; a null price makes it a free catalogue tone, any
     * other a store tone. Returns its id.
     */
    public synchronized long addTone(String name, Double price, double[] notes) {
        long id = tones.size() + 1;
        while (tones.containsKey(id)) {
            id++;
        }
        String slug = name.toLowerCase().replaceAll("[^a-z0-9]+", "_");
        String blobKey = "tone-" + id + "-" + slug;
        blobs.put(blobKey, BackendServerAudio.notes(notes, 0.18, name));
        JsonObject t = new JsonObject();
        t.addProperty("id", String.valueOf(id));
        t.addProperty("name", name);
        t.addProperty("fileName", slug + ".wav");
        t.addProperty("blobKey", blobKey);
        if (price != null) {
            t.addProperty("price", price);
        }
        tones.put(id, t);
        return id;
    }

    /** The tones the user bought, as stored PurchasedTone records. */
    public synchronized List<JsonObject> purchases(String email) {
        return copies(purchases.getOrDefault(email, Collections.emptyList()));
    }

    /** The tones the user uploaded, as stored UserTone records. */
    public synchronized List<JsonObject> userTones(String email) {
        return copies(userTones.getOrDefault(email, Collections.emptyList()));
    }

    /** Records that the user bought the store tone, as a purchase through the API would. */
    public synchronized void addPurchase(String email, long toneId) {
        JsonObject p = new JsonObject();
        p.addProperty("id", String.valueOf(nextId.getAndIncrement()));
        p.addProperty("toneId", String.valueOf(toneId));
        p.addProperty("user", email);
        purchases.computeIfAbsent(email, k -> new ArrayList<>()).add(p);
    }

    /** Records a tone the user uploaded to storage, as the app's upload would. */
    public synchronized void addUserTone(String email, String toneName, String url) {
        JsonObject t = new JsonObject();
        t.addProperty("emailAccount", email);
        t.addProperty("toneName", toneName);
        t.addProperty("url", url);
        userTones.computeIfAbsent(email, k -> new ArrayList<>()).add(t);
    }

    public synchronized List<JsonObject> players() {
        return copies(players);
    }

    public synchronized void addPlayer(String id, String name, String... capabilities) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", name);
        JsonArray caps = new JsonArray();
        for (String c : capabilities) {
            caps.add(c);
        }
        p.add("capabilities", caps);
        players.add(p);
    }

    /** Links the user's Sonos account, as finishing the sign-in page does. */
    public synchronized void linkSonos(String email) {
        if (!sonosLinked.contains(email)) {
            sonosLinked.add(email);
        }
    }

    /** The remote broadcasts received, each a SonosRemoteBroadcast plus "user" when known. */
    public synchronized List<JsonObject> broadcasts() {
        return copies(broadcasts);
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<String> familyInvites() {
        return new ArrayList<>(familyInvites);
    }

    /** TTS requests: text, languageCode, gender, rate, apiKey and the answered url. */
    public synchronized List<JsonObject> ttsRequests() {
        return copies(ttsRequests);
    }

    /** Paths in the file store, sorted. */
    public synchronized List<String> storagePaths() {
        return new ArrayList<>(storage.keySet());
    }

    public synchronized byte[] storageFile(String path) {
        return storage.get(path);
    }

    public synchronized void putStorageFile(String path, byte[] body) {
        storage.put(path, body);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            if (raw.startsWith("/_ah/api/")) {
                api(ex, segments(raw.substring("/_ah/api/".length())));
            } else if (raw.equals("/generate_204")) {
                ex.sendResponseHeaders(204, -1);
            } else if (raw.equals("/serve")) {
                serveBlob(ex);
            } else if (raw.equals("/ttsFile")) {
                tts(ex);
            } else if (raw.startsWith("/tts/")) {
                byte[] wav;
                synchronized (this) {
                    wav = ttsFiles.get(raw.substring("/tts/".length()));
                }
                if (wav == null) {
                    error(ex, 404, "No such file");
                } else {
                    send(ex, 200, "audio/wav", wav);
                }
            } else if (raw.startsWith("/" + STORAGE_ROOT + "/")) {
                storage(ex, decode(raw.substring(STORAGE_ROOT.length() + 2)), query);
            } else if (PICTURES.containsKey(raw)) {
                try (InputStream in = BackendServer.class.getResourceAsStream(PICTURES.get(raw))) {
                    send(ex, 200, contentType(raw), in.readAllBytes());
                }
            } else if (raw.startsWith("/sonos/")) {
                sonosPage(ex, raw.substring("/sonos/".length()));
            } else {
                error(ex, 404, "Not found: " + raw);
            }
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, List<String> seg) throws IOException {
        if (seg.size() < 3) {
            error(ex, 404, "Unknown method");
            return;
        }
        String service = seg.get(0) + "/" + seg.get(1);
        List<String> p = seg.subList(2, seg.size());
        String m = ex.getRequestMethod();
        switch (service) {
            case "userEndpointApi/v1":
                userApi(ex, m, p);
                return;
            case "notificationApi/v2":
                notificationApi(ex, m, p);
                return;
            case "toneApi/v1":
                toneApi(ex, m, p);
                return;
            case "purchasedToneApi/v1":
                purchasedToneApi(ex, m, p);
                return;
            case "userToneEndpointApi/v1":
                userToneApi(ex, m, p);
                return;
            case "sonosControl/v1":
                sonosControl(ex, m, p);
                return;
            case "analytics/v1":
                analytics(ex, m, p);
                return;
            case "userTokenEndpointApi/v1":
                userTokenApi(ex, m, p);
                return;
            case "messaging/v1":
                if (m.equals("GET") && p.equals(List.of("messaging"))) {
                    noContent(ex);
                    return;
                }
                break;
            default:
        }
        error(ex, 404, "Unknown method " + m + " " + String.join("/", seg));
    }

    // ------------------------------------------------------------------ userEndpointApi/v1

    private void userApi(HttpExchange ex, String m, List<String> p) throws IOException {
        if (p.get(0).equals("renvivexuser")) {
            if (p.size() == 1 && (m.equals("POST") || m.equals("PUT"))) {
                JsonObject body = bodyObject(ex);
                if (body == null || !body.has("emailAddress")) {
                    error(ex, 400, "emailAddress is required");
                    return;
                }
                JsonObject stored;
                synchronized (this) {
                    stored = upsertUser(body).deepCopy();
                }
                json(ex, stored);
                return;
            }
            if (p.size() == 2 && m.equals("GET")) {
                JsonObject u = user(p.get(1));
                if (u == null) {
                    noContent(ex);
                } else {
                    json(ex, u);
                }
                return;
            }
        }
        error(ex, 404, "Unknown method");
    }

    /** Insert and update both upsert by emailAddress, merging the fields present. */
    private JsonObject upsertUser(JsonObject body) {
        String email = body.get("emailAddress").getAsString();
        JsonObject u = users.get(email);
        if (u == null) {
            u = new JsonObject();
            u.addProperty("emailAddress", email);
            u.addProperty("enabled", false);
            u.addProperty("unlimitedMember", false);
            u.addProperty("remainingNotifications", 0);
            users.put(email, u);
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getValue().isJsonNull()) {
                u.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return u;
    }

    // ------------------------------------------------------------------ notificationApi/v2

    private void notificationApi(HttpExchange ex, String m, List<String> p) throws IOException {
        if (!p.get(0).equals("notification")) {
            error(ex, 404, "Unknown method");
            return;
        }
        if (p.size() == 1 && (m.equals("PUT") || m.equals("POST"))) {
            JsonObject body = bodyObject(ex);
            if (body == null || !body.has("localId")) {
                error(ex, 400, "localId is required");
                return;
            }
            String user = body.has("user") ? body.get("user").getAsString() : authUser(ex);
            if (user == null) {
                error(ex, 400, "user is required");
                return;
            }
            long localId = Long.parseLong(body.get("localId").getAsString());
            JsonObject stored;
            synchronized (this) {
                Map<Long, JsonObject> mine = notifications.computeIfAbsent(user, k -> new LinkedHashMap<>());
                JsonObject old = mine.get(localId);
                stored = body.deepCopy();
                stored.addProperty("user", user);
                stored.addProperty("id", old != null ? old.get("id").getAsString() : String.valueOf(nextId.getAndIncrement()));
                mine.put(localId, stored);
                stored = stored.deepCopy();
            }
            json(ex, stored);
            return;
        }
        if (p.size() == 2 && m.equals("DELETE")) {
            long localId = Long.parseLong(p.get(1));
            String user = authUser(ex);
            synchronized (this) {
                for (Map.Entry<String, Map<Long, JsonObject>> e : notifications.entrySet()) {
                    if (user == null || user.equals(e.getKey())) {
                        e.getValue().remove(localId);
                    }
                }
            }
            noContent(ex);
            return;
        }
        if (p.size() == 3 && p.get(1).equals("user") && m.equals("GET")) {
            json(ex, items(notifications(p.get(2))));
            return;
        }
        error(ex, 404, "Unknown method");
    }

    // ------------------------------------------------------------------ toneApi/v1

    private void toneApi(HttpExchange ex, String m, List<String> p) throws IOException {
        if (m.equals("GET") && p.get(0).equals("tone")) {
            if (p.size() == 1) {
                json(ex, items(freeTones()));
                return;
            }
            if (p.size() == 2 && p.get(1).equals("paid")) {
                json(ex, items(paidTones()));
                return;
            }
            if (p.size() == 2) {
                JsonObject t = null;
                try {
                    t = tone(Long.parseLong(p.get(1)));
                } catch (NumberFormatException ignored) {
                    // not a tone id
                }
                if (t == null) {
                    error(ex, 404, "No tone " + p.get(1));
                } else {
                    json(ex, t);
                }
                return;
            }
        }
        error(ex, 404, "Unknown method");
    }

    // ------------------------------------------------------------------ purchasedToneApi/v1

    private void purchasedToneApi(HttpExchange ex, String m, List<String> p) throws IOException {
        if (p.get(0).equals("purchasedtone")) {
            if (p.size() == 1 && m.equals("POST")) {
                JsonObject body = bodyObject(ex);
                if (body == null || !body.has("toneId") || !body.has("user")) {
                    error(ex, 400, "toneId and user are required");
                    return;
                }
                long toneId = Long.parseLong(body.get("toneId").getAsString());
                JsonObject stored = null;
                synchronized (this) {
                    if (tones.containsKey(toneId)) {
                        stored = body.deepCopy();
                        stored.addProperty("id", String.valueOf(nextId.getAndIncrement()));
                        purchases.computeIfAbsent(body.get("user").getAsString(), k -> new ArrayList<>()).add(stored);
                        stored = stored.deepCopy();
                    }
                }
                if (stored == null) {
                    error(ex, 400, "No tone " + toneId);
                } else {
                    json(ex, stored);
                }
                return;
            }
            if (p.size() == 3 && p.get(1).equals("user") && m.equals("GET")) {
                json(ex, items(purchases(p.get(2))));
                return;
            }
        }
        error(ex, 404, "Unknown method");
    }

    // ------------------------------------------------------------------ userToneEndpointApi/v1

    private void userToneApi(HttpExchange ex, String m, List<String> p) throws IOException {
        if (p.size() == 1 && p.get(0).equals("usertone") && m.equals("POST")) {
            JsonObject body = bodyObject(ex);
            if (body == null || !body.has("emailAccount") || !body.has("url")) {
                error(ex, 400, "emailAccount and url are required");
                return;
            }
            synchronized (this) {
                List<JsonObject> mine = userTones.computeIfAbsent(body.get("emailAccount").getAsString(), k -> new ArrayList<>());
                mine.removeIf(t -> t.get("url").getAsString().equals(body.get("url").getAsString()));
                mine.add(body.deepCopy());
            }
            json(ex, body);
            return;
        }
        if (p.size() == 2 && p.get(0).equals("userTone")) {
            if (m.equals("GET")) {
                json(ex, items(userTones(p.get(1))));
                return;
            }
            if (m.equals("DELETE")) {
                String url = p.get(1);
                synchronized (this) {
                    userTones.values().forEach(l -> l.removeIf(t -> t.get("url").getAsString().equals(url)));
                }
                noContent(ex);
                return;
            }
        }
        error(ex, 404, "Unknown method");
    }

    // ------------------------------------------------------------------ sonosControl/v1

    private void sonosControl(HttpExchange ex, String m, List<String> p) throws IOException {
        String user = authUser(ex);
        boolean linked;
        synchronized (this) {
            linked = user != null ? sonosLinked.contains(user) : !sonosLinked.isEmpty();
        }
        if (p.size() == 1 && p.get(0).equals("players") && m.equals("GET")) {
            if (!linked) {
                error(ex, 404, "No Sonos account is linked");
                return;
            }
            json(ex, items(players()));
            return;
        }
        if (p.size() == 1 && p.get(0).equals("broadcast") && m.equals("POST")) {
            JsonObject body = bodyObject(ex);
            if (!linked) {
                error(ex, 404, "No Sonos account is linked");
                return;
            }
            if (body == null || !body.has("broadcastText") || !body.has("playerIds")) {
                error(ex, 400, "broadcastText and playerIds are required");
                return;
            }
            String unknown = null;
            synchronized (this) {
                for (JsonElement id : body.getAsJsonArray("playerIds")) {
                    if (players.stream().noneMatch(pl -> pl.get("id").equals(id))) {
                        unknown = id.getAsString();
                    }
                }
                if (unknown == null) {
                    JsonObject b = body.deepCopy();
                    if (user != null) {
                        b.addProperty("user", user);
                    }
                    broadcasts.add(b);
                }
            }
            if (unknown != null) {
                error(ex, 400, "Unknown player " + unknown);
            } else {
                noContent(ex);
            }
            return;
        }
        error(ex, 404, "Unknown method");
    }

    // ------------------------------------------------------------------ analytics/v1, userTokenEndpointApi/v1

    private void analytics(HttpExchange ex, String m, List<String> p) throws IOException {
        Map<String, String> q = query(ex);
        if (p.size() == 1 && m.equals("POST") && p.get(0).equals("sendUserFeedback") && q.containsKey("feedback")) {
            synchronized (this) {
                feedback.add(q.get("feedback"));
            }
            noContent(ex);
        } else if (p.size() == 1 && m.equals("POST") && p.get(0).equals("sendFamilyInvite") && q.containsKey("email")) {
            synchronized (this) {
                familyInvites.add(q.get("email"));
            }
            noContent(ex);
        } else {
            error(ex, 404, "Unknown method");
        }
    }

    private void userTokenApi(HttpExchange ex, String m, List<String> p) throws IOException {
        if (p.size() == 2 && p.get(0).equals("usertoken") && m.equals("GET")) {
            JsonObject t = new JsonObject();
            t.addProperty("userId", p.get(1));
            synchronized (this) {
                t.addProperty("token", userTokens.computeIfAbsent(p.get(1), k -> UUID.randomUUID().toString()));
            }
            json(ex, t);
            return;
        }
        error(ex, 404, "Unknown method");
    }

    // ------------------------------------------------------------------ blobs, TTS, storage, Sonos sign-in

    private void serveBlob(HttpExchange ex) throws IOException {
        byte[] b = blob(query(ex).getOrDefault("blob-key", ""));
        if (b == null) {
            error(ex, 404, "No such blob");
        } else {
            send(ex, 200, "audio/wav", b);
        }
    }

    /** GET /ttsFile?text=&languageCode=&gender=&apiKey=&rate= answers a JSON string: the URL of a WAV. */
    private void tts(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String text = q.get("text");
        if (!ex.getRequestMethod().equals("GET") || text == null || text.trim().isEmpty()) {
            error(ex, 400, "text is required");
            return;
        }
        String file = UUID.randomUUID() + ".wav";
        String url = url() + "tts/" + file;
        JsonObject r = new JsonObject();
        for (String k : Arrays.asList("text", "languageCode", "gender", "apiKey", "rate")) {
            r.addProperty(k, q.get(k));
        }
        r.addProperty("url", url);
        synchronized (this) {
            ttsFiles.put(file, BackendServerAudio.speech(text));
            ttsRequests.add(r);
        }
        send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(new JsonPrimitive(url)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * PUT {path} stores the body (201); GET {path} returns it (404 if absent); DELETE {path}
     * removes it (204, 404 if absent); GET {dir}/?list returns the stored paths directly under
     * dir, one per line.
     */
    private void storage(HttpExchange ex, String path, String query) throws IOException {
        String m = ex.getRequestMethod();
        if (m.equals("PUT") && !path.isEmpty() && !path.endsWith("/")) {
            byte[] body = body(ex);
            synchronized (this) {
                storage.put(path, body);
            }
            ex.sendResponseHeaders(201, -1);
        } else if (m.equals("GET") && query != null && Arrays.asList(query.split("&")).contains("list")) {
            String dir = path.endsWith("/") ? path : path + "/";
            StringBuilder sb = new StringBuilder();
            synchronized (this) {
                for (String k : storage.keySet()) {
                    String rest = dir.equals("/") ? k : k.startsWith(dir) ? k.substring(dir.length()) : null;
                    if (rest != null && !rest.isEmpty() && !rest.contains("/")) {
                        sb.append(k).append('\n');
                    }
                }
            }
            send(ex, 200, "text/plain; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (m.equals("GET")) {
            byte[] b;
            synchronized (this) {
                b = storage.get(path);
            }
            if (b == null) {
                error(ex, 404, "No such object");
            } else {
                send(ex, 200, contentType(path), b);
            }
        } else if (m.equals("DELETE")) {
            byte[] removed;
            synchronized (this) {
                removed = storage.remove(path);
            }
            if (removed == null) {
                error(ex, 404, "No such object");
            } else {
                noContent(ex);
            }
        } else {
            error(ex, 405, "Unsupported");
        }
    }

    /**
     * The Sonos account sign-in as the app's web view walks it: GET /sonos/signin?state=<account>
     * is a sign-in page whose form posts the Sonos account and the state back to /sonos/signin;
     * that redirects to /sonos/oauth2redirect?code=..&state=.., which links the account and
     * redirects to /sonos/success (a URL the app takes for success). A missing state or Sonos
     * account, or a bad code, goes to /sonos/erroroauth.
     */
    private void sonosPage(HttpExchange ex, String page) throws IOException {
        Map<String, String> q = query(ex);
        String state = q.get("state");
        switch (page) {
            case "signin":
                if (ex.getRequestMethod().equals("GET")) {
                    send(ex, 200, "text/html; charset=UTF-8", signInPage(state).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> form = form(new String(body(ex), StandardCharsets.UTF_8));
                state = form.get("state");
                // Any non-empty account is accepted, with no password or other credential asked
                // for, unlike a real Sonos sign-in, which checks the account before it hands out a
                // code.
                if (state == null || state.isEmpty() || form.getOrDefault("account", "").isEmpty()) {
                    redirect(ex, url() + "sonos/erroroauth");
                    return;
                }
                String code = UUID.randomUUID().toString();
                synchronized (this) {
                    sonosCodes.put(code, state);
                }
                redirect(ex, url() + "sonos/oauth2redirect?code=" + enc(code) + "&state=" + enc(state));
                return;
            case "oauth2redirect":
                String account;
                synchronized (this) {
                    account = sonosCodes.remove(q.getOrDefault("code", ""));
                    if (account != null && account.equals(state)) {
                        linkSonos(account);
                    }
                }
                if (account != null && account.equals(state)) {
                    redirect(ex, url() + "sonos/success?state=" + enc(state));
                } else {
                    redirect(ex, url() + "sonos/erroroauth");
                }
                return;
            case "success":
                html(ex, "Sonos account linked", "Your Sonos account is linked. You can close this page.");
                return;
            case "erroroauth":
                html(ex, "Sonos sign-in failed", "The Sonos sign-in did not complete.");
                return;
            default:
                error(ex, 404, "Not found");
        }
    }

    private static String signInPage(String state) {
        String escaped = state == null ? "" : state.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><title>Sign in to Sonos</title></head><body><h1>Sign in to Sonos</h1>"
                + "<form method=\"post\" action=\"signin\"><input type=\"hidden\" name=\"state\" value=\"" + escaped + "\">"
                + "<input type=\"email\" name=\"account\"><button type=\"submit\">Sign in</button></form></body></html>";
    }

    // ------------------------------------------------------------------ HTTP helpers

    /**
     * The user of the bearer token: the account in a sign-in stand-in token
     * ("standin-id-token." + base64url(account)), a JWT's "email" claim, or the token itself if it
     * is an email.
     */
    private static String authUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String token = auth.substring("Bearer ".length()).trim();
        if (token.startsWith("standin-id-token.")) {
            try {
                return new String(Base64.getUrlDecoder().decode(token.substring("standin-id-token.".length())), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                // The middle part is only Base64url-decoded and read. The token's signature,
                // audience and expiry are never checked, as a real Google ID token check would do,
                // so any three-part token whose payload has an "email" claim is taken as that
                // user.
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                if (claims.has("email")) {
                    return claims.get("email").getAsString();
                }
            } catch (RuntimeException ignored) {
                // not a JWT
            }
        }
        // A bare email used as the bearer token is taken as the user here. A real Endpoints
        // authentication would reject such a token.
        return token.contains("@") ? token : null;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static JsonObject bodyObject(HttpExchange ex) throws IOException {
        String s = new String(body(ex), StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) {
            return null;
        }
        JsonElement e = JsonParser.parseString(s);
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    /** The pairs of a query string or a form-encoded body. */
    private static Map<String, String> form(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Splits a raw path into percent-decoded segments ('+' stays '+'). */
    private static List<String> segments(String raw) {
        List<String> out = new ArrayList<>();
        for (String s : raw.split("/")) {
            if (!s.isEmpty()) {
                out.add(decode(s));
            }
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static JsonObject items(List<JsonObject> list) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        o.add("items", a);
        return o;
    }

    private static List<JsonObject> copies(Iterable<JsonObject> src) {
        List<JsonObject> out = new ArrayList<>();
        src.forEach(o -> out.add(o.deepCopy()));
        return out;
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".wav")) {
            return "audio/wav";
        } else if (p.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (p.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    private static void json(HttpExchange ex, JsonElement e) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static void noContent(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(204, -1);
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void html(HttpExchange ex, String title, String text) throws IOException {
        String page = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>";
        send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** An Endpoints-style error body, which the client turns into an HttpResponseException. */
    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject err = new JsonObject();
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonArray errors = new JsonArray();
        JsonObject one = new JsonObject();
        one.addProperty("domain", "global");
        one.addProperty("reason", code == 404 ? "notFound" : code == 400 ? "badRequest" : "backendError");
        one.addProperty("message", message);
        errors.add(one);
        e.add("errors", errors);
        err.add("error", e);
        send(ex, code, "application/json; charset=UTF-8", GSON.toJson(err).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
