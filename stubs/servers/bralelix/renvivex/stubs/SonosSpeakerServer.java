// Stand-in for a Sonos speaker (a ZonePlayer): its UPnP device description and SCPDs, and the SOAP
// control of AVTransport, RenderingControl and ZoneGroupTopology, over HTTP on 127.0.0.1. Several
// can run in one JVM; the running ones form the zone group topology together.
package bralelix.renvivex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A stand-in Sonos speaker on http://127.0.0.1:port/. {@link #descriptionUrl()} is what the app's
 * UPnP stand-in reads from the system property {@value #SPEAKERS_PROPERTY} (comma-separated; see
 * {@link #speakersProperty}).
 *
 * <p>It keeps real state: the URIs it is given and plays ({@link #getPlayedUris()}), the transport state
 * (PLAYING after Play, then the queued next URI, then STOPPED once each item "has played" for
 * {@link #setPlayMillis play millis}), volume, mute and its group. While an item plays it fetches
 * it once when the URI is on this machine (127.0.0.1/localhost) and records the HTTP status
 * ({@link #getFetchedStatus()}); other hosts are never contacted.
 *
 * <p>Groups follow Sonos: SetAVTransportURI with x-rincon:&lt;coordinator UID&gt; joins the
 * coordinator's group, BecomeCoordinatorOfStandaloneGroup (or a plain URI) leaves it. A member
 * reports and forwards its transport (state, play, stop) to its coordinator. GetZoneGroupState
 * lists the groups of all running stand-ins, a speaker made invisible carries Invisible="1".
 */
public class SonosSpeakerServer {

    public static final String SPEAKERS_PROPERTY = "renvivex.speakers";

    private static final List<SonosSpeakerServer> RUNNING = new CopyOnWriteArrayList<>();
    /** One lock for all speakers: grouping changes several at once. */
    private static final Object LOCK = new Object();
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(daemon("sonos-clock"));
    private static final ExecutorService FETCHER = Executors.newCachedThreadPool(daemon("sonos-fetch"));

    private final String uid;
    private final String roomName;
    private final boolean invisible;

    private HttpServer server;
    private ExecutorService httpExecutor;
    private volatile long playMillis = Long.getLong("renvivex.speaker.playMillis", 1000L);

    // State, guarded by LOCK.
    private String transportState = "STOPPED";
    private String currentUri = "";
    private String currentUriMetaData = "";
    private String nextUri = "";
    private String nextUriMetaData = "";
    private int track = 0;
    private String seekTime = "0:00:00";
    private long playStartedAt;
    private ScheduledFuture<?> playback;
    private int volume = 20;
    private boolean mute = false;
    private String coordinatorUid;
    private int groupSerial = 1;
    private final List<String> playedUris = new ArrayList<>();
    private final Map<String, Integer> fetchedStatus = new LinkedHashMap<>();

    /** A visible speaker. */
    public SonosSpeakerServer(String roomName) {
        this(roomName, false);
    }

    /**
     * The UID is derived from the room name (RINCON_000E58xxxxxx01400), so a speaker keeps it from
     * one run to the next.
     */
    public SonosSpeakerServer(String roomName, boolean invisible) {
        this(uidFor(roomName), roomName, invisible);
    }

    public SonosSpeakerServer(String uid, String roomName, boolean invisible) {
        this.uid = uid;
        this.roomName = roomName;
        this.invisible = invisible;
        this.coordinatorUid = uid;
    }

    private static String uidFor(String roomName) {
        int hash = roomName.hashCode() & 0xFFFFFF;
        String uid;
        do {
            uid = String.format(Locale.ROOT, "RINCON_000E58%06X01400", hash);
            hash = (hash + 1) & 0xFFFFFF;
        } while (find(uid) != null);
        return uid;
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts on a free port of 127.0.0.1. */
    public SonosSpeakerServer start() throws IOException {
        return start(0);
    }

    public SonosSpeakerServer start(int port) throws IOException {
        // Binds the loopback address on the given port, 0 picking a free one, whereas a real Sonos
        // speaker answers on port 1400 of its network address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpExecutor = Executors.newCachedThreadPool(daemon("sonos-" + roomName));
        server.setExecutor(httpExecutor);
        server.createContext("/", this::handle);
        server.start();
        RUNNING.add(this);
        return this;
    }

    /** Switches the speaker off: it leaves its group and stops answering. */
    public void stop() {
        synchronized (LOCK) {
            cancelPlayback();
            leaveGroup();
            for (SonosSpeakerServer member : membersOf(uid)) {
                if (member != this) member.becomeStandalone();
            }
        }
        RUNNING.remove(this);
        if (server != null) {
            server.stop(0);
            httpExecutor.shutdownNow();
        }
    }

    public static void stopAll() {
        for (SonosSpeakerServer speaker : new ArrayList<>(RUNNING)) {
            speaker.stop();
        }
    }

    /** The value of {@value #SPEAKERS_PROPERTY} listing these speakers. */
    public static String speakersProperty(SonosSpeakerServer... speakers) {
        StringBuilder sb = new StringBuilder();
        for (SonosSpeakerServer speaker : speakers) {
            if (sb.length() > 0) sb.append(',');
            sb.append(speaker.descriptionUrl());
        }
        return sb.toString();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String descriptionUrl() {
        return baseUrl() + SonosSpeakerDescriptions.DESCRIPTION_PATH;
    }

    // ---------------------------------------------------------------- inspection

    /** The UDN without "uuid:". */
    public String getUid() {
        return uid;
    }

    public void setPlayMillis(long playMillis) {
        this.playMillis = playMillis;
    }

    /** Own state, or the coordinator's for a group member, as GetTransportInfo reports it. */
    public String getTransportState() {
        synchronized (LOCK) {
            return transportOwner().transportState;
        }
    }

    public String getCurrentUri() {
        synchronized (LOCK) {
            return currentUri;
        }
    }

    /** The URIs this speaker played, on its own or as a member of a playing group. */
    public List<String> getPlayedUris() {
        synchronized (LOCK) {
            return new ArrayList<>(playedUris);
        }
    }

    /** For each fetched media URI, the HTTP status it answered (-1 when the fetch failed). */
    public Map<String, Integer> getFetchedStatus() {
        synchronized (LOCK) {
            return new LinkedHashMap<>(fetchedStatus);
        }
    }

    public int getVolume() {
        synchronized (LOCK) {
            return volume;
        }
    }

    public void setVolume(int volume) {
        synchronized (LOCK) {
            this.volume = volume;
        }
    }

    /** The UID of the coordinator of this speaker's group (its own when it coordinates). */
    public String getCoordinatorUid() {
        synchronized (LOCK) {
            return coordinatorUid;
        }
    }

    /** Waits until the reported transport state equals state; false on timeout. */
    public boolean awaitTransportState(String state, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (state.equals(getTransportState())) return true;
            Thread.sleep(20);
        }
        return state.equals(getTransportState());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                String body;
                switch (path) {
                    case SonosSpeakerDescriptions.DESCRIPTION_PATH:
                        body = SonosSpeakerDescriptions.deviceDescription(uid, roomName, "127.0.0.1", baseUrl());
                        break;
                    case SonosSpeakerDescriptions.AV_TRANSPORT_SCPD_PATH:
                        body = SonosSpeakerDescriptions.avTransportScpd();
                        break;
                    case SonosSpeakerDescriptions.RENDERING_CONTROL_SCPD_PATH:
                        body = SonosSpeakerDescriptions.renderingControlScpd();
                        break;
                    case SonosSpeakerDescriptions.ZONE_GROUP_TOPOLOGY_SCPD_PATH:
                        body = SonosSpeakerDescriptions.zoneGroupTopologyScpd();
                        break;
                    default:
                        body = null;
                }
                if (body == null) {
                    send(exchange, 404, "text/plain", "Not found");
                } else {
                    send(exchange, 200, "text/xml; charset=\"utf-8\"", body);
                }
                return;
            }
            if ("POST".equals(method)) {
                String serviceType;
                switch (path) {
                    case SonosSpeakerDescriptions.AV_TRANSPORT_CONTROL_PATH:
                        serviceType = SonosSpeakerDescriptions.AV_TRANSPORT;
                        break;
                    case SonosSpeakerDescriptions.RENDERING_CONTROL_CONTROL_PATH:
                        serviceType = SonosSpeakerDescriptions.RENDERING_CONTROL;
                        break;
                    case SonosSpeakerDescriptions.ZONE_GROUP_TOPOLOGY_CONTROL_PATH:
                        serviceType = SonosSpeakerDescriptions.ZONE_GROUP_TOPOLOGY;
                        break;
                    default:
                        // Only AVTransport, RenderingControl and ZoneGroupTopology are served;
                        // other services a real Sonos speaker offers, such as
                        // GroupRenderingControl, get 404 here.
                        send(exchange, 404, "text/plain", "Not found");
                        return;
                }
                control(exchange, serviceType);
                return;
            }
            send(exchange, 405, "text/plain", "Method not allowed");
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void control(HttpExchange exchange, String serviceType) throws IOException {
        String action;
        Map<String, String> args = new LinkedHashMap<>();
        try {
            Document document = parse(readAll(exchange.getRequestBody()));
            Element body = child(document.getDocumentElement(), "Body");
            Element call = body == null ? null : firstElement(body);
            if (call == null) {
                sendFault(exchange, 401, "Invalid Action");
                return;
            }
            action = localName(call);
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) args.put(localName(n), n.getTextContent());
            }
        } catch (Exception e) {
            sendFault(exchange, 401, "Invalid Action");
            return;
        }
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
        if (soapAction != null && !soapAction.replace("\"", "").trim().equals(serviceType + "#" + action)) {
            sendFault(exchange, 401, "Invalid Action");
            return;
        }
        Map<String, String> out;
        try {
            out = invoke(serviceType, action, args);
        } catch (UpnpError e) {
            sendFault(exchange, e.code, e.getMessage());
            return;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
                .append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(action).append("Response xmlns:u=\"").append(serviceType).append("\">");
        for (Map.Entry<String, String> e : out.entrySet()) {
            sb.append('<').append(e.getKey()).append('>').append(escape(e.getValue()))
                    .append("</").append(e.getKey()).append('>');
        }
        sb.append("</u:").append(action).append("Response></s:Body></s:Envelope>");
        send(exchange, 200, "text/xml; charset=\"utf-8\"", sb.toString());
    }

    private static void sendFault(HttpExchange exchange, int code, String description) throws IOException {
        send(exchange, 500, "text/xml; charset=\"utf-8\"", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + escape(description) + "</errorDescription></UPnPError>"
                + "</detail></s:Fault></s:Body></s:Envelope>");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Server", "Linux UPnP/1.0 Sonos/1.0 (ZPS0)");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- actions

    private static final class UpnpError extends Exception {
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private Map<String, String> invoke(String serviceType, String action, Map<String, String> in) throws UpnpError {
        Map<String, String> out = new LinkedHashMap<>();
        synchronized (LOCK) {
            if (!SonosSpeakerDescriptions.ZONE_GROUP_TOPOLOGY.equals(serviceType)
                    && !"0".equals(String.valueOf(in.get("InstanceID")).trim())) {
                throw new UpnpError(718, "Invalid InstanceID");
            }
            switch (serviceType + "#" + action) {
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#SetAVTransportURI":
                    setAvTransportUri(required(in, "CurrentURI"), optional(in, "CurrentURIMetaData"));
                    break;
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#SetNextAVTransportURI":
                    nextUri = required(in, "NextURI");
                    nextUriMetaData = optional(in, "NextURIMetaData");
                    break;
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#Play":
                    transportOwner().play();
                    break;
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#Pause":
                    transportOwner().pause();
                    break;
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#Stop":
                    transportOwner().stopPlayback();
                    break;
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#Seek":
                    transportOwner().seek(required(in, "Unit"), required(in, "Target"));
                    break;
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#GetTransportInfo":
                    out.put("CurrentTransportState", transportOwner().transportState);
                    out.put("CurrentTransportStatus", "OK");
                    out.put("CurrentSpeed", "1");
                    break;
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#GetMediaInfo":
                    out.put("NrTracks", currentUri.isEmpty() ? "0" : "1");
                    out.put("MediaDuration", "NOT_IMPLEMENTED");
                    out.put("CurrentURI", currentUri);
                    out.put("CurrentURIMetaData", currentUriMetaData);
                    out.put("NextURI", nextUri);
                    out.put("NextURIMetaData", nextUriMetaData);
                    out.put("PlayMedium", currentUri.isEmpty() ? "NONE" : "NETWORK");
                    out.put("RecordMedium", "NOT_IMPLEMENTED");
                    out.put("WriteStatus", "NOT_IMPLEMENTED");
                    break;
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#GetPositionInfo": {
                    SonosSpeakerServer owner = transportOwner();
                    out.put("Track", String.valueOf(owner.track));
                    // Gives playMillis in seconds as the length of every item, unlike a real
                    // speaker, which reports the media's actual duration.
                    out.put("TrackDuration", owner.currentUri.isEmpty() ? "0:00:00" : time(playMillis / 1000));
                    out.put("TrackMetaData", owner.currentUriMetaData);
                    out.put("TrackURI", owner.currentUri);
                    out.put("RelTime", owner.relTime());
                    out.put("AbsTime", "NOT_IMPLEMENTED");
                    out.put("RelCount", "2147483647");
                    out.put("AbsCount", "2147483647");
                    break;
                }
                case SonosSpeakerDescriptions.AV_TRANSPORT + "#BecomeCoordinatorOfStandaloneGroup":
                    out.put("DelegatedGroupCoordinatorID", becomeCoordinatorOfStandaloneGroup());
                    out.put("NewGroupID", uid + ":" + groupSerial);
                    break;
                case SonosSpeakerDescriptions.RENDERING_CONTROL + "#GetVolume":
                    channel(in);
                    out.put("CurrentVolume", String.valueOf(volume));
                    break;
                case SonosSpeakerDescriptions.RENDERING_CONTROL + "#SetVolume": {
                    channel(in);
                    int desired;
                    try {
                        desired = Integer.parseInt(required(in, "DesiredVolume").trim());
                    } catch (NumberFormatException e) {
                        throw new UpnpError(402, "Invalid Args");
                    }
                    if (desired < 0 || desired > 100) throw new UpnpError(402, "Invalid Args");
                    volume = desired;
                    break;
                }
                case SonosSpeakerDescriptions.RENDERING_CONTROL + "#GetMute":
                    channel(in);
                    out.put("CurrentMute", mute ? "1" : "0");
                    break;
                case SonosSpeakerDescriptions.RENDERING_CONTROL + "#SetMute": {
                    channel(in);
                    String desired = required(in, "DesiredMute").trim();
                    mute = "1".equals(desired) || "true".equalsIgnoreCase(desired) || "yes".equalsIgnoreCase(desired);
                    break;
                }
                case SonosSpeakerDescriptions.ZONE_GROUP_TOPOLOGY + "#GetZoneGroupState":
                    out.put("ZoneGroupState", zoneGroupState());
                    break;
                default:
                    // Every other action, including Next, Previous and AddURIToQueue that a real
                    // Sonos speaker implements, ends here with UPnP error 401.
                    throw new UpnpError(401, "Invalid Action");
            }
        }
        return out;
    }

    private static String required(Map<String, String> in, String name) throws UpnpError {
        String value = in.get(name);
        if (value == null) throw new UpnpError(402, "Invalid Args");
        return value;
    }

    private static String optional(Map<String, String> in, String name) {
        String value = in.get(name);
        return value == null ? "" : value;
    }

    private static void channel(Map<String, String> in) throws UpnpError {
        String channel = required(in, "Channel").trim();
        if (!channel.equals("Master") && !channel.equals("LF") && !channel.equals("RF")) {
            throw new UpnpError(402, "Invalid Args");
        }
    }

    // ---------------------------------------------------------------- transport (LOCK held)

    private SonosSpeakerServer transportOwner() {
        if (!coordinatorUid.equals(uid)) {
            SonosSpeakerServer coordinator = find(coordinatorUid);
            if (coordinator != null) return coordinator;
        }
        return this;
    }

    private void setAvTransportUri(String uri, String metaData) throws UpnpError {
        if (uri.startsWith("x-rincon:")) {
            join(uri.substring("x-rincon:".length()));
            return;
        }
        // A plain URI makes a member leave its group.
        if (!coordinatorUid.equals(uid)) {
            leaveGroup();
        }
        cancelPlayback();
        transportState = "STOPPED";
        currentUri = uri;
        currentUriMetaData = metaData;
        nextUri = "";
        nextUriMetaData = "";
        track = uri.isEmpty() ? 0 : 1;
        seekTime = "0:00:00";
    }

    private void join(String coordinator) throws UpnpError {
        SonosSpeakerServer target = find(coordinator);
        if (target == null || target == this) {
            throw new UpnpError(800, "Cannot join group");
        }
        SonosSpeakerServer groupCoordinator = target.transportOwner();
        if (groupCoordinator == this) {
            throw new UpnpError(800, "Cannot join group");
        }
        // Members of this speaker's own group become standalone.
        for (SonosSpeakerServer member : membersOf(uid)) {
            if (member != this) member.becomeStandalone();
        }
        cancelPlayback();
        coordinatorUid = groupCoordinator.uid;
        currentUri = "x-rincon:" + groupCoordinator.uid;
        currentUriMetaData = "";
        nextUri = "";
        nextUriMetaData = "";
        transportState = "STOPPED";
        track = 0;
    }

    /**
     * Returns the DelegatedGroupCoordinatorID: the coordinator of the group left behind, or this
     * speaker's UID when it was alone.
     */
    private String becomeCoordinatorOfStandaloneGroup() {
        String delegated = uid;
        if (!coordinatorUid.equals(uid)) {
            delegated = coordinatorUid;
            leaveGroup();
            currentUri = "";
            currentUriMetaData = "";
            track = 0;
        } else {
            List<SonosSpeakerServer> others = new ArrayList<>(membersOf(uid));
            others.remove(this);
            if (!others.isEmpty()) {
                SonosSpeakerServer heir = others.get(0);
                heir.becomeStandalone();
                for (SonosSpeakerServer member : others.subList(1, others.size())) {
                    member.coordinatorUid = heir.uid;
                    member.currentUri = "x-rincon:" + heir.uid;
                }
                delegated = heir.uid;
                groupSerial++;
            }
        }
        return delegated;
    }

    private void leaveGroup() {
        if (!coordinatorUid.equals(uid)) {
            coordinatorUid = uid;
            groupSerial++;
            transportState = "STOPPED";
        }
    }

    private void becomeStandalone() {
        cancelPlayback();
        coordinatorUid = uid;
        groupSerial++;
        currentUri = "";
        currentUriMetaData = "";
        nextUri = "";
        nextUriMetaData = "";
        track = 0;
        transportState = "STOPPED";
    }

    private static List<SonosSpeakerServer> membersOf(String coordinator) {
        List<SonosSpeakerServer> members = new ArrayList<>();
        for (SonosSpeakerServer speaker : RUNNING) {
            if (speaker.coordinatorUid.equals(coordinator)) members.add(speaker);
        }
        return members;
    }

    private static SonosSpeakerServer find(String uid) {
        for (SonosSpeakerServer speaker : RUNNING) {
            if (speaker.uid.equals(uid)) return speaker;
        }
        return null;
    }

    private void play() throws UpnpError {
        if (currentUri.isEmpty()) throw new UpnpError(701, "Transition not available");
        if ("PLAYING".equals(transportState)) return;
        // Play after Pause starts the item over: startItem resets the clock to 0:00:00, adds the
        // URI to the played list again and fetches it again, where a real speaker resumes at the
        // paused position.
        startItem();
    }

    /** Plays the current URI for playMillis, then the next URI if one is queued, then stops. */
    private void startItem() {
        cancelPlayback();
        transportState = "PLAYING";
        playStartedAt = System.currentTimeMillis();
        String uri = currentUri;
        for (SonosSpeakerServer member : membersOf(uid)) {
            member.playedUris.add(uri);
        }
        fetch(uri);
        // The item ends after playMillis whatever the media's length, and the media is fetched
        // once per start rather than streamed, while a real speaker plays the stream through to
        // its end.
        playback = CLOCK.schedule(this::itemPlayed, playMillis, TimeUnit.MILLISECONDS);
    }

    private void itemPlayed() {
        synchronized (LOCK) {
            playback = null;
            if (!"PLAYING".equals(transportState)) return;
            if (!nextUri.isEmpty()) {
                currentUri = nextUri;
                currentUriMetaData = nextUriMetaData;
                nextUri = "";
                nextUriMetaData = "";
                track++;
                startItem();
            } else {
                transportState = "STOPPED";
                seekTime = "0:00:00";
            }
        }
    }

    private void pause() throws UpnpError {
        if (!"PLAYING".equals(transportState)) throw new UpnpError(701, "Transition not available");
        seekTime = relTime();
        cancelPlayback();
        transportState = "PAUSED_PLAYBACK";
    }

    private void stopPlayback() {
        cancelPlayback();
        transportState = "STOPPED";
        seekTime = "0:00:00";
    }

    private void seek(String unit, String target) throws UpnpError {
        if (currentUri.isEmpty()) throw new UpnpError(701, "Transition not available");
        switch (unit) {
            case "TRACK_NR":
                try {
                    int n = Integer.parseInt(target.trim());
                    if (n < 1) throw new UpnpError(711, "Illegal seek target");
                    // TRACK_NR only changes the reported track number; currentUri stays and
                    // nothing restarts, unlike a real speaker, which jumps to that item of its
                    // queue.
                    track = n;
                } catch (NumberFormatException e) {
                    throw new UpnpError(711, "Illegal seek target");
                }
                break;
            case "REL_TIME":
                if (!target.trim().matches("\\d+:[0-5]\\d:[0-5]\\d(\\.\\d+)?")) {
                    throw new UpnpError(711, "Illegal seek target");
                }
                // REL_TIME is only stored: relTime ignores it while PLAYING and Play resets the
                // clock, so the reported position never jumps as it would on a real speaker.
                seekTime = target.trim();
                break;
            default:
                throw new UpnpError(710, "Seek mode not supported");
        }
    }

    private void cancelPlayback() {
        if (playback != null) {
            playback.cancel(false);
            playback = null;
        }
    }

    private String relTime() {
        if ("PLAYING".equals(transportState)) {
            return time((System.currentTimeMillis() - playStartedAt) / 1000);
        }
        return seekTime;
    }

    private static String time(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** Fetches a media URI on this machine, in the background, and records its status. */
    private void fetch(final String uri) {
        final URL url;
        try {
            url = new URL(uri);
        } catch (Exception e) {
            return; // x-rincon-queue:, x-sonos-... and other non-HTTP URIs
        }
        String host = url.getHost();
        if (!url.getProtocol().equals("http") || !(host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]"))) {
            return;
        }
        FETCHER.execute(() -> {
            int status;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                status = connection.getResponseCode();
                readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            } catch (IOException e) {
                status = -1;
            } finally {
                if (connection != null) connection.disconnect();
            }
            synchronized (LOCK) {
                fetchedStatus.put(uri, status);
            }
        });
    }

    // ---------------------------------------------------------------- topology

    private static String zoneGroupState() {
        StringBuilder sb = new StringBuilder("<ZoneGroupState><ZoneGroups>");
        for (SonosSpeakerServer coordinator : RUNNING) {
            if (!coordinator.coordinatorUid.equals(coordinator.uid)) continue;
            sb.append("<ZoneGroup Coordinator=\"").append(coordinator.uid).append("\" ID=\"")
                    .append(coordinator.uid).append(':').append(coordinator.groupSerial).append("\">");
            for (SonosSpeakerServer member : membersOf(coordinator.uid)) {
                // Members carry only UUID, Location, ZoneName and Invisible, while a real
                // speaker's ZoneGroupMember also lists attributes such as SoftwareVersion and
                // Icon.
                sb.append("<ZoneGroupMember UUID=\"").append(member.uid)
                        .append("\" Location=\"").append(escape(member.descriptionUrl()))
                        .append("\" ZoneName=\"").append(escape(member.roomName)).append('"');
                if (member.invisible) sb.append(" Invisible=\"1\"");
                sb.append("/>");
            }
            sb.append("</ZoneGroup>");
        }
        return sb.append("</ZoneGroups><VanishedDevices></VanishedDevices></ZoneGroupState>").toString();
    }

    // ---------------------------------------------------------------- XML helpers

    static String escape(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(localName(n))) return (Element) n;
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    @Override
    public String toString() {
        return roomName + " (" + uid + (invisible ? ", invisible" : "") + ")";
    }
}
