/*
 * Builds a JSON REST client for the sonosControl service and defines two calls: listing players,
 * and posting a broadcast. Each factory method creates an inner request object bound to this
 * client, passes it through initialize so the client-wide initializer sees it, and returns it
 * unsent; the caller calls execute() later. GetPlayers is a GET with no body that parses a
 * PlayerCollection. Broadcast POSTs a SonosRemoteBroadcast and declares no typed result. The
 * Builder supplies the URL defaults, and the static block checks the library version at class
 * load.
 */
package bralelix.renvivex.backend2.sonosControl;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.backend2.sonosControl.model.PlayerCollection;
import bralelix.renvivex.backend2.sonosControl.model.SonosRemoteBroadcast;

/**
 * Client for the cloud Sonos control endpoint.
 */
public class SonosControl extends AbstractGoogleJsonClient {

    /**
     * Shortcut for building from a fresh Builder, keeping the class-default root URL, service path
     * and batch path.
     */
    public SonosControl(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * Package-private, so clients come from the public constructor or Builder.build(); the
     * superclass reads the Builder's settings.
     */
    SonosControl(Builder builder) {
        super(builder);
    }

    /**
     * Applies the client-wide request initializer, if one was set on the Builder.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        // Both factory methods pass through here; dropping the super call would skip the
        // initializer configured on the Builder.
        super.initialize(httpClientRequest);
    }

    /**
     * Lists the players. The server answers 404 while no Sonos account is linked.
     */
    public GetPlayers getPlayers() throws IOException {
        // The request takes no arguments, so building it cannot fail here; any network error
        // surfaces later from execute().
        GetPlayers result = new GetPlayers();
        // Runs before the request is handed back, so the initializer's values come first and the
        // caller's setters can overwrite them.
        initialize(result);
        return result;
    }

    /**
     * content becomes the JSON body of the POST; nothing is sent until execute() is called on the
     * returned request.
     */
    public Broadcast broadcast(SonosRemoteBroadcast content) throws IOException {
        Broadcast result = new Broadcast(content);
        initialize(result);
        return result;
    }

    /**
     * Sent to the base URL followed by players; every non-null parameter goes into the query
     * string, since the path has no placeholders.
     */
    public class GetPlayers extends SonosControlRequest<PlayerCollection> {
        private static final String REST_PATH = "players";

        protected GetPlayers() {
            // null content, because a GET carries no body.
            super(SonosControl.this, "GET", REST_PATH, null, PlayerCollection.class);
        }

        @Override
        public HttpResponse executeUsingHead() throws IOException {
            // Overridden only to make the HEAD form public, as the superclass declares it
            // protected; of the two requests, only this GET one exposes it.
            return super.executeUsingHead();
        }

        @Override
        public HttpRequest buildHttpRequestUsingHead() throws IOException {
            // Same widening for building the HEAD request without sending it.
            return super.buildHttpRequestUsingHead();
        }

        @Override
        public GetPlayers setAlt(String alt) {
            // Each setter here casts the SonosControlRequest result back to GetPlayers so chains
            // keep this type; the cast holds because the parent returns this.
            return (GetPlayers) super.setAlt(alt);
        }

        @Override
        public GetPlayers setFields(String fields) {
            return (GetPlayers) super.setFields(fields);
        }

        @Override
        public GetPlayers setKey(String key) {
            return (GetPlayers) super.setKey(key);
        }

        @Override
        public GetPlayers setOauthToken(String oauthToken) {
            return (GetPlayers) super.setOauthToken(oauthToken);
        }

        @Override
        public GetPlayers setPrettyPrint(Boolean prettyPrint) {
            return (GetPlayers) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public GetPlayers setQuotaUser(String quotaUser) {
            return (GetPlayers) super.setQuotaUser(quotaUser);
        }

        @Override
        public GetPlayers setUserIp(String userIp) {
            return (GetPlayers) super.setUserIp(userIp);
        }

        @Override
        public GetPlayers set(String parameterName, Object value) {
            // Unknown parameter names are stored and sent as extra query parameters.
            return (GetPlayers) super.set(parameterName, value);
        }
    }

    /**
     * Posts to the base URL followed by broadcast.
     */
    public class Broadcast extends SonosControlRequest<Void> {
        private static final String REST_PATH = "broadcast";

        protected Broadcast(SonosRemoteBroadcast content) {
            // Void.class means no object is built from the reply, so execute() yields null;
            // executeUnparsed() gives access to the raw response.
            super(SonosControl.this, "POST", REST_PATH, content, Void.class);
        }

        @Override
        public Broadcast setAlt(String alt) {
            // Same covariant cast as in GetPlayers, so chains keep the Broadcast type.
            return (Broadcast) super.setAlt(alt);
        }

        @Override
        public Broadcast setFields(String fields) {
            return (Broadcast) super.setFields(fields);
        }

        @Override
        public Broadcast setKey(String key) {
            return (Broadcast) super.setKey(key);
        }

        @Override
        public Broadcast setOauthToken(String oauthToken) {
            return (Broadcast) super.setOauthToken(oauthToken);
        }

        @Override
        public Broadcast setPrettyPrint(Boolean prettyPrint) {
            return (Broadcast) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public Broadcast setQuotaUser(String quotaUser) {
            return (Broadcast) super.setQuotaUser(quotaUser);
        }

        @Override
        public Broadcast setUserIp(String userIp) {
            return (Broadcast) super.setUserIp(userIp);
        }

        @Override
        public Broadcast set(String parameterName, Object value) {
            return (Broadcast) super.set(parameterName, value);
        }
    }

    /**
     * The last argument to super is false, so responses are read as plain JSON with no "data"
     * wrapper.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // Starts from the class defaults; the setters below can replace them before build().
            super(transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
            // Batch requests go to the root URL followed by this path, not under the service path.
            setBatchPath(DEFAULT_BATCH_PATH);
        }

        @Override
        public SonosControl build() {
            // Each call returns a new client from the settings the Builder holds at that moment.
            return new SonosControl(this);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            // Each setter casts the superclass result back to Builder so chains end in a build()
            // returning SonosControl; the cast holds because the superclass returns this.
            return (Builder) super.setRootUrl(rootUrl);
        }

        @Override
        public Builder setServicePath(String servicePath) {
            return (Builder) super.setServicePath(servicePath);
        }

        @Override
        public Builder setBatchPath(String batchPath) {
            return (Builder) super.setBatchPath(batchPath);
        }

        @Override
        public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
            return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
        }

        @Override
        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }

        @Override
        public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
            return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
        }

        @Override
        public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
            return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
        }

        @Override
        public Builder setSuppressAllChecks(boolean suppressAllChecks) {
            return (Builder) super.setSuppressAllChecks(suppressAllChecks);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }

    static {
        // Throws IllegalStateException at class load unless google-api-client is 1.x with minor
        // version 15 or higher.
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the sonosControl library.", new Object[]{GoogleUtils.VERSION});
    }

    /**
     * A compile-time constant, so it is inlined and already set while the static block runs.
     */
    public static final String DEFAULT_BATCH_PATH = "batch";

    /**
     * The system property renvivex.backend.url, when set, replaces the scheme and host.
     */
    public static final String DEFAULT_ROOT_URL = Constants.backendUrl("https://backend.example/_ah/api/");
    /**
     * Also a compile-time constant, joined after the root URL to form the base of every request
     * path.
     */
    public static final String DEFAULT_SERVICE_PATH = "sonosControl/v1/";
    /**
     * Evaluated after DEFAULT_ROOT_URL in textual order; moved above it, this line would read null
     * and give "nullsonosControl/v1/".
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;
}
