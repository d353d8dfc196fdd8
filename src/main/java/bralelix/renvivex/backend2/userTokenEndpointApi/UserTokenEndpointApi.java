/*
 * Client for one backend call, which fetches the token stored for a user as a UserToken. The
 * Builder fixes the root URL, service path and batch path and creates the client.
 * getUserTokenByUser builds a GET request on usertoken/{userID}, runs the client's initializer on
 * it and returns it without sending it, so the caller can set query parameters and then call
 * execute. The static block checks the google-api-client version when the class loads, so an
 * incompatible library fails before any request is built.
 */
package bralelix.renvivex.backend2.userTokenEndpointApi;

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
import bralelix.renvivex.backend2.userTokenEndpointApi.model.UserToken;

/**
 * Client for the user token endpoint.
 */
public class UserTokenEndpointApi extends AbstractGoogleJsonClient {

    /**
     * Convenience constructor, equivalent to new Builder(transport, jsonFactory,
     * httpRequestInitializer).build() with every default left in place.
     */
    public UserTokenEndpointApi(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * Package-private, so outside code obtains a client only through the public constructor or
     * Builder.build.
     */
    UserTokenEndpointApi(Builder builder) {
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
     * Returns a request that has not been sent yet. A null userID throws NullPointerException in
     * the request constructor, before initialize runs.
     */
    public GetUserTokenByUser getUserTokenByUser(String userID) throws IOException {
        GetUserTokenByUser result = new GetUserTokenByUser(userID);
        // initialize has to run before the request is handed out, so that a
        // GoogleClientRequestInitializer set on the Builder is applied to every request.
        initialize(result);
        return result;
    }

    public class GetUserTokenByUser extends UserTokenEndpointApiRequest<UserToken> {
        private static final String REST_PATH = "usertoken/{userID}";

        @Key
        private String userID;

        protected GetUserTokenByUser(String userID) {
            super(UserTokenEndpointApi.this, "GET", REST_PATH, null, UserToken.class);
            // Only null is rejected here; an empty string is accepted as it is.
            this.userID = Preconditions.checkNotNull(userID, "Required parameter userID must be specified.");
        }

        @Override
        public HttpResponse executeUsingHead() throws IOException {
            // Overridden only to make the library's HEAD variants public; they are offered for GET
            // requests such as this one.
            return super.executeUsingHead();
        }

        @Override
        public HttpRequest buildHttpRequestUsingHead() throws IOException {
            return super.buildHttpRequestUsingHead();
        }

        @Override
        public GetUserTokenByUser setAlt(String alt) {
            return (GetUserTokenByUser) super.setAlt(alt);
        }

        @Override
        public GetUserTokenByUser setFields(String fields) {
            return (GetUserTokenByUser) super.setFields(fields);
        }

        @Override
        public GetUserTokenByUser setKey(String key) {
            return (GetUserTokenByUser) super.setKey(key);
        }

        @Override
        public GetUserTokenByUser setOauthToken(String oauthToken) {
            return (GetUserTokenByUser) super.setOauthToken(oauthToken);
        }

        @Override
        public GetUserTokenByUser setPrettyPrint(Boolean prettyPrint) {
            return (GetUserTokenByUser) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public GetUserTokenByUser setQuotaUser(String quotaUser) {
            return (GetUserTokenByUser) super.setQuotaUser(quotaUser);
        }

        @Override
        public GetUserTokenByUser setUserIp(String userIp) {
            return (GetUserTokenByUser) super.setUserIp(userIp);
        }

        public String getUserID() {
            return userID;
        }

        /**
         * Replaces the value given to the constructor and, unlike the constructor, does not check
         * it for null.
         */
        public GetUserTokenByUser setUserID(String userID) {
            this.userID = userID;
            return this;
        }

        @Override
        public GetUserTokenByUser set(String parameterName, Object value) {
            return (GetUserTokenByUser) super.set(parameterName, value);
        }
    }

    /**
     * The last argument to super is false, so responses are read as plain JSON with no "data"
     * wrapper.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
            // The super constructor has no batch-path argument, so the batch path is set here;
            // batch requests go to the root URL plus this path.
            setBatchPath(DEFAULT_BATCH_PATH);
        }

        @Override
        public UserTokenEndpointApi build() {
            // Passes the builder so that the new client takes its transport, URLs and initializers
            // from it.
            return new UserTokenEndpointApi(this);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            // Builder setters narrow the return type to Builder, so a chain of setters can still
            // end in build() and return a UserTokenEndpointApi.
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
            // Turning all checks off does not remove the null check on userID in
            // GetUserTokenByUser's constructor, because that check is plain code rather than a
            // library check.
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
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the userTokenEndpointApi library.", new Object[]{GoogleUtils.VERSION});
    }

    /**
     * Relative to the root URL, not to the service path.
     */
    public static final String DEFAULT_BATCH_PATH = "batch";

    /**
     * The system property renvivex.backend.url, when set, replaces the scheme and host.
     */
    public static final String DEFAULT_ROOT_URL = Constants.backendUrl("https://endpoints.example/_ah/api/");
    /**
     * The trailing slash is needed because the base URL is plain string concatenation: the root,
     * then "userTokenEndpointApi/v1/", then the request path.
     */
    public static final String DEFAULT_SERVICE_PATH = "userTokenEndpointApi/v1/";
    /**
     * Computed once at class initialization from the default root; a root URL set later on a
     * Builder does not change this constant.
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;
}
