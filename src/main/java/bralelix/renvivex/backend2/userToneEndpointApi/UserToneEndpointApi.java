/*
 * Builds and configures HTTP requests for a remote JSON API with three calls: get a collection of
 * user tones by email, post a new UserTone, and delete by a url path value. Each factory method
 * creates a request bound to this client and passes it through initialize, so any request
 * initializer set on the Builder can adjust it, then returns it unsent. The caller may chain
 * optional query setters and then calls execute() on the returned request. Default root, service
 * and batch paths come from the Builder, and a static check on the google-api-client version runs
 * when the class loads.
 */
package bralelix.renvivex.backend2.userToneEndpointApi;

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

import bralelix.renvivex.backend2.userToneEndpointApi.model.CollectionResponseUserTone;
import bralelix.renvivex.backend2.userToneEndpointApi.model.UserTone;

/**
 * The request types are inner classes, so each one captures its owning client through
 * UserToneEndpointApi.this and sends through that client's transport and settings.
 */
public class UserToneEndpointApi extends AbstractGoogleJsonClient {

    /**
     * Same as new Builder(transport, jsonFactory, httpRequestInitializer).build(), so the default
     * root URL, service path and batch path apply.
     */
    public UserToneEndpointApi(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    UserToneEndpointApi(Builder builder) {
        super(builder);
    }

    /**
     * The library applies the Builder's GoogleClientRequestInitializer, if one was set, to the new
     * request; every factory method below calls this before returning so that shared settings
     * reach each request.
     */
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Returns the request unsent; a null email throws NullPointerException here, before any
     * network call is made.
     */
    public GetUser getUser(String userEmail) throws IOException {
        GetUser result = new GetUser(userEmail);
        initialize(result);
        return result;
    }

    public Insert insert(UserTone content) throws IOException {
        Insert result = new Insert(content);
        initialize(result);
        return result;
    }

    public Remove remove(String url) throws IOException {
        Remove result = new Remove(url);
        initialize(result);
        return result;
    }

    public class GetUser extends UserToneEndpointApiRequest<CollectionResponseUserTone> {
        private static final String REST_PATH = "userTone/{userEmail}";

        @Key
        private String userEmail;

        protected GetUser(String userEmail) {
            // A GET carries no body, so content is null, and the response JSON is parsed into
            // CollectionResponseUserTone.
            super(UserToneEndpointApi.this, "GET", REST_PATH, null, CollectionResponseUserTone.class);
            this.userEmail = Preconditions.checkNotNull(userEmail, "Required parameter userEmail must be specified.");
        }

        /**
         * Of the three request types, only GetUser exposes these, which send or build the same URL
         * with the HEAD method.
         */
        public HttpResponse executeUsingHead() throws IOException {
            return super.executeUsingHead();
        }

        public HttpRequest buildHttpRequestUsingHead() throws IOException {
            return super.buildHttpRequestUsingHead();
        }

        /**
         * Each of these setters narrows the return type so chained calls keep the GetUser type;
         * the cast holds because the superclass setter returns this.
         */
        public GetUser setAlt(String alt) {
            return (GetUser) super.setAlt(alt);
        }

        public GetUser setFields(String fields) {
            return (GetUser) super.setFields(fields);
        }

        public GetUser setKey(String key) {
            return (GetUser) super.setKey(key);
        }

        public GetUser setOauthToken(String oauthToken) {
            return (GetUser) super.setOauthToken(oauthToken);
        }

        public GetUser setPrettyPrint(Boolean prettyPrint) {
            return (GetUser) super.setPrettyPrint(prettyPrint);
        }

        public GetUser setQuotaUser(String quotaUser) {
            return (GetUser) super.setQuotaUser(quotaUser);
        }

        public GetUser setUserIp(String userIp) {
            return (GetUser) super.setUserIp(userIp);
        }

        public String getUserEmail() {
            return userEmail;
        }

        /**
         * Replaces the path value set in the constructor; the new value is used the next time the
         * URL is built.
         */
        public GetUser setUserEmail(String userEmail) {
            this.userEmail = userEmail;
            return this;
        }

        public GetUser set(String parameterName, Object value) {
            return (GetUser) super.set(parameterName, value);
        }
    }

    public class Insert extends UserToneEndpointApiRequest<UserTone> {
        private static final String REST_PATH = "usertone";

        protected Insert(UserTone content) {
            // The UserTone content is serialized as the JSON body of the POST, and the response is
            // parsed back into a UserTone.
            super(UserToneEndpointApi.this, "POST", REST_PATH, content, UserTone.class);
        }

        public Insert setAlt(String alt) {
            return (Insert) super.setAlt(alt);
        }

        public Insert setFields(String fields) {
            return (Insert) super.setFields(fields);
        }

        public Insert setKey(String key) {
            return (Insert) super.setKey(key);
        }

        public Insert setOauthToken(String oauthToken) {
            return (Insert) super.setOauthToken(oauthToken);
        }

        public Insert setPrettyPrint(Boolean prettyPrint) {
            return (Insert) super.setPrettyPrint(prettyPrint);
        }

        public Insert setQuotaUser(String quotaUser) {
            return (Insert) super.setQuotaUser(quotaUser);
        }

        public Insert setUserIp(String userIp) {
            return (Insert) super.setUserIp(userIp);
        }

        public Insert set(String parameterName, Object value) {
            return (Insert) super.set(parameterName, value);
        }
    }

    public class Remove extends UserToneEndpointApiRequest<Void> {
        private static final String REST_PATH = "userTone/{url}";

        @Key
        private String url;

        protected Remove(String url) {
            // The Void response class means execute() yields no parsed body; the url value fills
            // the {url} placeholder in the path.
            super(UserToneEndpointApi.this, "DELETE", REST_PATH, null, Void.class);
            this.url = Preconditions.checkNotNull(url, "Required parameter url must be specified.");
        }

        public Remove setAlt(String alt) {
            return (Remove) super.setAlt(alt);
        }

        public Remove setFields(String fields) {
            return (Remove) super.setFields(fields);
        }

        public Remove setKey(String key) {
            return (Remove) super.setKey(key);
        }

        public Remove setOauthToken(String oauthToken) {
            return (Remove) super.setOauthToken(oauthToken);
        }

        public Remove setPrettyPrint(Boolean prettyPrint) {
            return (Remove) super.setPrettyPrint(prettyPrint);
        }

        public Remove setQuotaUser(String quotaUser) {
            return (Remove) super.setQuotaUser(quotaUser);
        }

        public Remove setUserIp(String userIp) {
            return (Remove) super.setUserIp(userIp);
        }

        public String getUrl() {
            return url;
        }

        public Remove setUrl(String url) {
            this.url = url;
            return this;
        }

        public Remove set(String parameterName, Object value) {
            return (Remove) super.set(parameterName, value);
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The final false turns off the library's legacy data wrapper for JSON bodies.
            super(transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
            // The superclass constructor takes no batch path, so it is set here afterwards.
            setBatchPath(DEFAULT_BATCH_PATH);
        }

        public UserToneEndpointApi build() {
            return new UserToneEndpointApi(this);
        }

        public Builder setRootUrl(String rootUrl) {
            return (Builder) super.setRootUrl(rootUrl);
        }

        public Builder setServicePath(String servicePath) {
            return (Builder) super.setServicePath(servicePath);
        }

        public Builder setBatchPath(String batchPath) {
            return (Builder) super.setBatchPath(batchPath);
        }

        public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
            return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
        }

        public Builder setApplicationName(String applicationName) {
            return (Builder) super.setApplicationName(applicationName);
        }

        public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
            return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
        }

        public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
            return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
        }

        public Builder setSuppressAllChecks(boolean suppressAllChecks) {
            return (Builder) super.setSuppressAllChecks(suppressAllChecks);
        }

        /**
         * Writes the same slot as setGoogleClientRequestInitializer, so whichever of the two is
         * called last wins.
         */
        public Builder setUserToneEndpointApiRequestInitializer(UserToneEndpointApiRequestInitializer userToneEndpointApiRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(userToneEndpointApiRequestInitializer);
        }

        public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }

    static {
        // Runs once when the class loads and throws IllegalStateException on mismatch: library
        // version 1.14 fails, while 1.20 passes.
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the userToneEndpointApi library.", new Object[]{GoogleUtils.VERSION});
    }

    public static final String DEFAULT_BATCH_PATH = "batch";
    public static final String DEFAULT_ROOT_URL = "https://api-host.example/_ah/api/";

    /**
     * Equal to DEFAULT_ROOT_URL followed by DEFAULT_SERVICE_PATH.
     */
    public static final String DEFAULT_BASE_URL = "https://api-host.example/_ah/api/userToneEndpointApi/v1/";
    public static final String DEFAULT_SERVICE_PATH = "userToneEndpointApi/v1/";
}
