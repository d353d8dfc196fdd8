/*
 * Builds requests to a user record service. Insert POSTs a RenvivexUser to renvivexuser, Update
 * PUTs one to the same path, and GetUser GETs renvivexuser/{emailAddress}. The client carries the
 * base URL and JSON settings from Builder, and each factory method runs initialize on its new
 * request. When a request executes, its @Key fields and the inherited UserEndpointApiRequest
 * parameters are placed into the URL. Insert and Update send their content as a JSON body and
 * parse the reply back into a RenvivexUser.
 */
package bralelix.renvivex.backend2.userEndpointApi;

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
import bralelix.renvivex.backend2.userEndpointApi.model.RenvivexUser;

/**
 * Client for the user registration endpoint. Each factory method only builds a request; nothing
 * is sent until the caller executes it.
 */
public class UserEndpointApi extends AbstractGoogleJsonClient {

    /**
     * Same result as new Builder(transport, jsonFactory, httpRequestInitializer).build(), with
     * default root URL, service path and batch path.
     */
    public UserEndpointApi(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * Package-private, so outside code reaches it through the public constructor or Builder.build;
     * all settings are read from the builder here, once.
     */
    UserEndpointApi(Builder builder) {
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
     * The user object becomes the JSON body of a POST. A null content is sent as an empty body,
     * because the library supplies one for POST and PUT.
     */
    public Insert insert(RenvivexUser content) throws IOException {
        Insert result = new Insert(content);
        initialize(result);
        return result;
    }

    /**
     * Differs from insert only in using PUT instead of POST on the same path. The path carries no
     * identifier, so the body is the only user data the request sends.
     */
    public Update update(RenvivexUser content) throws IOException {
        Update result = new Update(content);
        initialize(result);
        return result;
    }

    /**
     * Fetches one user's record. The server answers 204 for an unknown user, and execute then
     * returns null.
     */
    public GetUser getUser(String emailAddress) throws IOException {
        GetUser result = new GetUser(emailAddress);
        initialize(result);
        return result;
    }

    /**
     * No HEAD overrides here: the library accepts HEAD only for GET, so Insert and Update leave
     * those methods protected.
     */
    public class Insert extends UserEndpointApiRequest<RenvivexUser> {
        private static final String REST_PATH = "renvivexuser";

        /**
         * The content is written as plain JSON with no "data" key, matching the Builder's false
         * flag; the reply is parsed as a RenvivexUser.
         */
        protected Insert(RenvivexUser content) {
            super(UserEndpointApi.this, "POST", REST_PATH, content, RenvivexUser.class);
        }

        /**
         * Setters narrow the return type to Insert for chaining and delegate to the superclass.
         */
        @Override
        public Insert setAlt(String alt) {
            return (Insert) super.setAlt(alt);
        }

        @Override
        public Insert setFields(String fields) {
            return (Insert) super.setFields(fields);
        }

        @Override
        public Insert setKey(String key) {
            return (Insert) super.setKey(key);
        }

        @Override
        public Insert setOauthToken(String oauthToken) {
            return (Insert) super.setOauthToken(oauthToken);
        }

        @Override
        public Insert setPrettyPrint(Boolean prettyPrint) {
            return (Insert) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public Insert setQuotaUser(String quotaUser) {
            return (Insert) super.setQuotaUser(quotaUser);
        }

        @Override
        public Insert setUserIp(String userIp) {
            return (Insert) super.setUserIp(userIp);
        }

        @Override
        public Insert set(String parameterName, Object value) {
            return (Insert) super.set(parameterName, value);
        }
    }

    public class Update extends UserEndpointApiRequest<RenvivexUser> {
        private static final String REST_PATH = "renvivexuser";

        /**
         * Same path and body handling as Insert; only the method is PUT.
         */
        protected Update(RenvivexUser content) {
            super(UserEndpointApi.this, "PUT", REST_PATH, content, RenvivexUser.class);
        }

        /**
         * Setters narrow the return type to Update for chaining and delegate to the superclass.
         */
        @Override
        public Update setAlt(String alt) {
            return (Update) super.setAlt(alt);
        }

        @Override
        public Update setFields(String fields) {
            return (Update) super.setFields(fields);
        }

        @Override
        public Update setKey(String key) {
            return (Update) super.setKey(key);
        }

        @Override
        public Update setOauthToken(String oauthToken) {
            return (Update) super.setOauthToken(oauthToken);
        }

        @Override
        public Update setPrettyPrint(Boolean prettyPrint) {
            return (Update) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public Update setQuotaUser(String quotaUser) {
            return (Update) super.setQuotaUser(quotaUser);
        }

        @Override
        public Update setUserIp(String userIp) {
            return (Update) super.setUserIp(userIp);
        }

        @Override
        public Update set(String parameterName, Object value) {
            return (Update) super.set(parameterName, value);
        }
    }

    public class GetUser extends UserEndpointApiRequest<RenvivexUser> {
        private static final String REST_PATH = "renvivexuser/{emailAddress}";

        @Key
        private String emailAddress;

        /**
         * Null content makes this a body-less GET; checkNotNull throws NullPointerException before
         * the request can be used if emailAddress is null.
         */
        protected GetUser(String emailAddress) {
            super(UserEndpointApi.this, "GET", REST_PATH, null, RenvivexUser.class);
            this.emailAddress = Preconditions.checkNotNull(emailAddress, "Required parameter emailAddress must be specified.");
        }

        /**
         * Made public so the GET can be sent as HEAD, which the library permits only for GET
         * requests.
         */
        @Override
        public HttpResponse executeUsingHead() throws IOException {
            return super.executeUsingHead();
        }

        /**
         * Builds the HEAD form of the same URL without sending it.
         */
        @Override
        public HttpRequest buildHttpRequestUsingHead() throws IOException {
            return super.buildHttpRequestUsingHead();
        }

        /**
         * Setter overrides only narrow the return type to GetUser, so setEmailAddress stays
         * reachable in a chain.
         */
        @Override
        public GetUser setAlt(String alt) {
            return (GetUser) super.setAlt(alt);
        }

        @Override
        public GetUser setFields(String fields) {
            return (GetUser) super.setFields(fields);
        }

        @Override
        public GetUser setKey(String key) {
            return (GetUser) super.setKey(key);
        }

        @Override
        public GetUser setOauthToken(String oauthToken) {
            return (GetUser) super.setOauthToken(oauthToken);
        }

        @Override
        public GetUser setPrettyPrint(Boolean prettyPrint) {
            return (GetUser) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public GetUser setQuotaUser(String quotaUser) {
            return (GetUser) super.setQuotaUser(quotaUser);
        }

        @Override
        public GetUser setUserIp(String userIp) {
            return (GetUser) super.setUserIp(userIp);
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        /**
         * Replaces the path value; whatever is set when the request is built is what gets
         * substituted.
         */
        public GetUser setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        @Override
        public GetUser set(String parameterName, Object value) {
            return (GetUser) super.set(parameterName, value);
        }
    }

    /**
     * The last argument to super is false, so responses are read as plain JSON with no "data"
     * wrapper.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        /**
         * Fixes the default root URL and service path, so requests go under DEFAULT_BASE_URL
         * unless setRootUrl or setServicePath is called before build.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
            // Batch calls go to root URL plus batch path, not under userEndpointApi/v1/.
            setBatchPath(DEFAULT_BATCH_PATH);
        }

        /**
         * Each call makes a new client from the builder's current settings.
         */
        @Override
        public UserEndpointApi build() {
            return new UserEndpointApi(this);
        }

        /**
         * This and the setters below only narrow the return type to Builder, for chaining before
         * build.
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
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the userEndpointApi library.", new Object[]{GoogleUtils.VERSION});
    }

    public static final String DEFAULT_BATCH_PATH = "batch";

    /**
     * The system property renvivex.backend.url, when set, replaces the scheme and host.
     */
    public static final String DEFAULT_ROOT_URL = Constants.backendUrl("https://backend.example/_ah/api/");
    /**
     * Joined after the root URL: with root R, insert and update target R +
     * userEndpointApi/v1/renvivexuser.
     */
    public static final String DEFAULT_SERVICE_PATH = "userEndpointApi/v1/";
    /**
     * Must stay below DEFAULT_ROOT_URL, which it reads during class initialization; a forward
     * reference would not compile.
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;
}
