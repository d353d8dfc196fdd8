/*
 * Builds typed HTTP requests against a tone catalogue service. The client holds the base URL,
 * transport and JSON parser. Each factory method creates one inner request object, passes it
 * through initialize and returns it. Get reads one Tone from tone/{id}, while GetPaidTones and
 * List both read a CollectionResponseTone, from tone/paid and tone. All three inherit the common
 * query parameters from ToneApiRequest, and when a request executes, its @Key fields become path
 * segments or query parameters. Clients are normally made through Builder, whose settings are read
 * into the client by build.
 */
package bralelix.renvivex.backend2.toneApi;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.backend2.toneApi.model.CollectionResponseTone;
import bralelix.renvivex.backend2.toneApi.model.Tone;

/**
 * Client for the tone catalogue.
 */
public class ToneApi extends AbstractGoogleJsonClient {

    /**
     * Same result as new Builder(transport, jsonFactory, httpRequestInitializer).build(), so the
     * client gets the default root URL, service path and batch path and no other options.
     */
    public ToneApi(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * Package-private, so outside code reaches it only through the public constructor or
     * Builder.build. Every setting, including root URL and initializers, is read from the builder
     * once, here.
     */
    ToneApi(Builder builder) {
        super(builder);
    }

    /**
     * Applies the client-wide request initializer, if one was set on the Builder.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Only checks id for null and applies the client initializer; the GET is sent when the caller
     * executes the result. With root URL R, get(42L) targets R + toneApi/v1/tone/42.
     */
    public Get get(Long id) throws IOException {
        Get result = new Get(id);
        initialize(result);
        return result;
    }

    /**
     * Lists the tones sold in the store.
     */
    public GetPaidTones getPaidTones() throws IOException {
        // Same pattern as get, but with no path value; the response body is parsed into
        // CollectionResponseTone.
        GetPaidTones result = new GetPaidTones();
        initialize(result);
        return result;
    }

    /**
     * Lists the free catalogue tones.
     */
    public List list() throws IOException {
        // Returns the inner List request class declared below, not a java.util.List.
        List result = new List();
        initialize(result);
        return result;
    }

    public class Get extends ToneApiRequest<Tone> {
        private static final String REST_PATH = "tone/{id}";

        @Key
        private Long id;

        /**
         * Null content makes this a body-less GET. Preconditions.checkNotNull throws
         * NullPointerException with the given message when id is null, before the request can be
         * used.
         */
        protected Get(Long id) {
            super(ToneApi.this, "GET", REST_PATH, null, Tone.class);
            this.id = Preconditions.checkNotNull(id, "Required parameter id must be specified.");
        }

        /**
         * Widens the library's protected HEAD execution to public. The library allows HEAD only
         * when the method is GET, which holds here, and the body of the returned response is
         * ignored.
         */
        @Override
        public HttpResponse executeUsingHead() throws IOException {
            return super.executeUsingHead();
        }

        /**
         * Builds the same URL a normal execute would use, but with the HEAD method, and does not
         * send it.
         */
        @Override
        public HttpRequest buildHttpRequestUsingHead() throws IOException {
            return super.buildHttpRequestUsingHead();
        }

        /**
         * Each setter override only narrows the return type to Get, so chained calls keep access
         * to setId; the value itself is stored by ToneApiRequest.
         */
        @Override
        public Get setAlt(String alt) {
            return (Get) super.setAlt(alt);
        }

        @Override
        public Get setFields(String fields) {
            return (Get) super.setFields(fields);
        }

        @Override
        public Get setKey(String key) {
            return (Get) super.setKey(key);
        }

        @Override
        public Get setOauthToken(String oauthToken) {
            return (Get) super.setOauthToken(oauthToken);
        }

        @Override
        public Get setPrettyPrint(Boolean prettyPrint) {
            return (Get) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public Get setQuotaUser(String quotaUser) {
            return (Get) super.setQuotaUser(quotaUser);
        }

        @Override
        public Get setUserIp(String userIp) {
            return (Get) super.setUserIp(userIp);
        }

        public Long getId() {
            return id;
        }

        /**
         * Replaces the value substituted for {id}; the request uses whatever value is present when
         * it is finally built.
         */
        public Get setId(Long id) {
            this.id = id;
            return this;
        }

        @Override
        public Get set(String parameterName, Object value) {
            return (Get) super.set(parameterName, value);
        }
    }

    /**
     * Parameterless GET of tone/paid; the reply is read into CollectionResponseTone, the same type
     * as List.
     */
    public class GetPaidTones extends ToneApiRequest<CollectionResponseTone> {
        private static final String REST_PATH = "tone/paid";

        protected GetPaidTones() {
            super(ToneApi.this, "GET", REST_PATH, null, CollectionResponseTone.class);
        }

        /**
         * Exposes HEAD publicly for the same reason as in Get; allowed because this request is a
         * GET.
         */
        @Override
        public HttpResponse executeUsingHead() throws IOException {
            return super.executeUsingHead();
        }

        @Override
        public HttpRequest buildHttpRequestUsingHead() throws IOException {
            return super.buildHttpRequestUsingHead();
        }

        @Override
        public GetPaidTones setAlt(String alt) {
            return (GetPaidTones) super.setAlt(alt);
        }

        @Override
        public GetPaidTones setFields(String fields) {
            return (GetPaidTones) super.setFields(fields);
        }

        @Override
        public GetPaidTones setKey(String key) {
            return (GetPaidTones) super.setKey(key);
        }

        @Override
        public GetPaidTones setOauthToken(String oauthToken) {
            return (GetPaidTones) super.setOauthToken(oauthToken);
        }

        @Override
        public GetPaidTones setPrettyPrint(Boolean prettyPrint) {
            return (GetPaidTones) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public GetPaidTones setQuotaUser(String quotaUser) {
            return (GetPaidTones) super.setQuotaUser(quotaUser);
        }

        @Override
        public GetPaidTones setUserIp(String userIp) {
            return (GetPaidTones) super.setUserIp(userIp);
        }

        @Override
        public GetPaidTones set(String parameterName, Object value) {
            return (GetPaidTones) super.set(parameterName, value);
        }
    }

    /**
     * Named List, so inside ToneApi the simple name List means this request class; code here that
     * needs java.util.List must write it fully qualified.
     */
    public class List extends ToneApiRequest<CollectionResponseTone> {
        private static final String REST_PATH = "tone";

        /**
         * Plain GET of tone with no path or query fields of its own; the result arrives as
         * CollectionResponseTone with items and nextPageToken.
         */
        protected List() {
            super(ToneApi.this, "GET", REST_PATH, null, CollectionResponseTone.class);
        }

        @Override
        public HttpResponse executeUsingHead() throws IOException {
            return super.executeUsingHead();
        }

        @Override
        public HttpRequest buildHttpRequestUsingHead() throws IOException {
            return super.buildHttpRequestUsingHead();
        }

        @Override
        public List setAlt(String alt) {
            return (List) super.setAlt(alt);
        }

        @Override
        public List setFields(String fields) {
            return (List) super.setFields(fields);
        }

        @Override
        public List setKey(String key) {
            return (List) super.setKey(key);
        }

        @Override
        public List setOauthToken(String oauthToken) {
            return (List) super.setOauthToken(oauthToken);
        }

        @Override
        public List setPrettyPrint(Boolean prettyPrint) {
            return (List) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public List setQuotaUser(String quotaUser) {
            return (List) super.setQuotaUser(quotaUser);
        }

        @Override
        public List setUserIp(String userIp) {
            return (List) super.setUserIp(userIp);
        }

        @Override
        public List set(String parameterName, Object value) {
            return (List) super.set(parameterName, value);
        }
    }

    /**
     * The last argument to super is false, so responses are read as plain JSON with no "data"
     * wrapper.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        /**
         * Fixes the default root URL and service path, so the base URL is DEFAULT_BASE_URL unless
         * setRootUrl or setServicePath is called before build.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
            // Batch calls go to root URL plus batch path, e.g. R + batch, not under toneApi/v1/.
            setBatchPath(DEFAULT_BATCH_PATH);
        }

        /**
         * Each call makes a new client from the builder's current settings.
         */
        @Override
        public ToneApi build() {
            return new ToneApi(this);
        }

        /**
         * This and the setters below only narrow the return type to Builder, so options can be
         * chained before build.
         */
        @Override
        public Builder setRootUrl(String rootUrl) {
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
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the toneApi library.", new Object[]{GoogleUtils.VERSION});
    }

    public static final String DEFAULT_BATCH_PATH = "batch";

    /**
     * The system property renvivex.backend.url, when set, replaces the scheme and host.
     */
    public static final String DEFAULT_ROOT_URL = Constants.backendUrl("https://backend.example/_ah/api/");
    /**
     * Joined after the root URL: with root R, every request path resolves under R + toneApi/v1/.
     */
    public static final String DEFAULT_SERVICE_PATH = "toneApi/v1/";
    /**
     * Must stay below DEFAULT_ROOT_URL, which it reads during class initialization; a forward
     * reference would not compile.
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;
}
