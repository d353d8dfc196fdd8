/*
 * Client for three backend calls on stored notifications. update sends a Notification as the body
 * of a PUT and parses the reply as a Notification; remove sends a DELETE for one localId and
 * expects no body back; findNotificationsByAccountName sends a GET for one account and parses the
 * reply as a CollectionResponseNotification. Each factory method builds its request, runs
 * initialize on it and returns it unsent, so the caller can chain optional setters and then call
 * execute. The request classes are inner, non-static classes, so each request is bound through
 * NotificationApi.this to the client that created it.
 */
package bralelix.renvivex.backend2.v2.notificationApi;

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
import bralelix.renvivex.backend2.v2.notificationApi.model.CollectionResponseNotification;
import bralelix.renvivex.backend2.v2.notificationApi.model.Notification;

/**
 * Client for the notification settings backup, version 2.
 */
public class NotificationApi extends AbstractGoogleJsonClient {

    /**
     * Convenience constructor, equivalent to new Builder(transport, jsonFactory,
     * httpRequestInitializer).build() with every default left in place.
     */
    public NotificationApi(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * Package-private, so outside code obtains a client only through the public constructor or
     * Builder.build.
     */
    NotificationApi(Builder builder) {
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
     * Stores the notification under its user and localId, replacing an earlier copy.
     */
    public Update update(Notification content) throws IOException {
        // Unlike the other two factories, this one does not check its argument for null; content
        // is passed through unchanged as the request body.
        Update result = new Update(content);
        // Each factory calls initialize before returning, so a GoogleClientRequestInitializer set
        // on the Builder is applied to every request object, whatever its type.
        initialize(result);
        return result;
    }

    /**
     * A null localId throws NullPointerException in the Remove constructor, so initialize never
     * runs for it.
     */
    public Remove remove(Long localId) throws IOException {
        Remove result = new Remove(localId);
        initialize(result);
        return result;
    }

    /**
     * A null accountName throws NullPointerException in the request constructor; otherwise the
     * request is returned unsent.
     */
    public FindNotificationsByAccountName findNotificationsByAccountName(String accountName) throws IOException {
        FindNotificationsByAccountName result = new FindNotificationsByAccountName(accountName);
        initialize(result);
        return result;
    }

    public class Update extends NotificationApiRequest<Notification> {
        /**
         * The path has no variables, so the JSON body is the only place this request carries an
         * identifier.
         */
        private static final String REST_PATH = "notification";

        protected Update(Notification content) {
            // content is serialized as the JSON body of the PUT, and the reply is parsed back into
            // a Notification.
            super(NotificationApi.this, "PUT", REST_PATH, content, Notification.class);
        }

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

    public class Remove extends NotificationApiRequest<Void> {
        private static final String REST_PATH = "notification/{localId}";

        @Key
        private Long localId;

        protected Remove(Long localId) {
            // No body is sent, and Void.class tells the library not to parse a reply body.
            super(NotificationApi.this, "DELETE", REST_PATH, null, Void.class);
            // The null check covers only the constructor; setLocalId below replaces the value
            // without checking it.
            this.localId = Preconditions.checkNotNull(localId, "Required parameter localId must be specified.");
        }

        @Override
        public Remove setAlt(String alt) {
            return (Remove) super.setAlt(alt);
        }

        @Override
        public Remove setFields(String fields) {
            return (Remove) super.setFields(fields);
        }

        @Override
        public Remove setKey(String key) {
            return (Remove) super.setKey(key);
        }

        @Override
        public Remove setOauthToken(String oauthToken) {
            return (Remove) super.setOauthToken(oauthToken);
        }

        @Override
        public Remove setPrettyPrint(Boolean prettyPrint) {
            return (Remove) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public Remove setQuotaUser(String quotaUser) {
            return (Remove) super.setQuotaUser(quotaUser);
        }

        @Override
        public Remove setUserIp(String userIp) {
            return (Remove) super.setUserIp(userIp);
        }

        public Long getLocalId() {
            return localId;
        }

        /**
         * Changes which record the DELETE path names; the new value is used only if it is set
         * before execute.
         */
        public Remove setLocalId(Long localId) {
            this.localId = localId;
            return this;
        }

        @Override
        public Remove set(String parameterName, Object value) {
            return (Remove) super.set(parameterName, value);
        }
    }

    public class FindNotificationsByAccountName extends NotificationApiRequest<CollectionResponseNotification> {
        private static final String REST_PATH = "notification/user/{accountName}";

        @Key
        private String accountName;

        protected FindNotificationsByAccountName(String accountName) {
            // GET with no body; the reply is parsed into a CollectionResponseNotification, which
            // holds the list of notifications.
            super(NotificationApi.this, "GET", REST_PATH, null, CollectionResponseNotification.class);
            this.accountName = Preconditions.checkNotNull(accountName, "Required parameter accountName must be specified.");
        }

        @Override
        public HttpResponse executeUsingHead() throws IOException {
            // Overridden only to make the library's HEAD variants public; they are offered for
            // this GET request but not for the PUT or DELETE requests.
            return super.executeUsingHead();
        }

        @Override
        public HttpRequest buildHttpRequestUsingHead() throws IOException {
            return super.buildHttpRequestUsingHead();
        }

        @Override
        public FindNotificationsByAccountName setAlt(String alt) {
            return (FindNotificationsByAccountName) super.setAlt(alt);
        }

        @Override
        public FindNotificationsByAccountName setFields(String fields) {
            return (FindNotificationsByAccountName) super.setFields(fields);
        }

        @Override
        public FindNotificationsByAccountName setKey(String key) {
            return (FindNotificationsByAccountName) super.setKey(key);
        }

        @Override
        public FindNotificationsByAccountName setOauthToken(String oauthToken) {
            return (FindNotificationsByAccountName) super.setOauthToken(oauthToken);
        }

        @Override
        public FindNotificationsByAccountName setPrettyPrint(Boolean prettyPrint) {
            return (FindNotificationsByAccountName) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public FindNotificationsByAccountName setQuotaUser(String quotaUser) {
            return (FindNotificationsByAccountName) super.setQuotaUser(quotaUser);
        }

        @Override
        public FindNotificationsByAccountName setUserIp(String userIp) {
            return (FindNotificationsByAccountName) super.setUserIp(userIp);
        }

        public String getAccountName() {
            return accountName;
        }

        /**
         * Replaces the account given to the constructor and is not checked for null.
         */
        public FindNotificationsByAccountName setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        @Override
        public FindNotificationsByAccountName set(String parameterName, Object value) {
            return (FindNotificationsByAccountName) super.set(parameterName, value);
        }
    }

    /**
     * The last argument to super is false, so responses are read as plain JSON with no "data"
     * wrapper.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The root URL and service path are only defaults here; setRootUrl or setServicePath,
            // called before build, replaces them for this client.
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
        public NotificationApi build() {
            // Passes the builder so that the new client takes its transport, URLs and initializers
            // from it.
            return new NotificationApi(this);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            // Builder setters narrow the return type to Builder, so a chain of setters can still
            // end in build() and return a NotificationApi.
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
            // Turning all checks off does not remove the null checks in the Remove and
            // FindNotificationsByAccountName constructors, because those checks are plain code
            // rather than library checks.
            return (Builder) super.setSuppressAllChecks(suppressAllChecks);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleClientRequestInitializer) {
            // The initializer set here is the one the client's initialize applies to each request
            // created by update, remove and findNotificationsByAccountName.
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }

    static {
        // Throws IllegalStateException at class load unless google-api-client is 1.x with minor
        // version 15 or higher.
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the notificationApi library.", new Object[]{GoogleUtils.VERSION});
    }

    /**
     * Relative to the root URL, not to the service path.
     */
    public static final String DEFAULT_BATCH_PATH = "batch";

    /**
     * The system property renvivex.backend.url, when set, replaces the scheme and host.
     */
    public static final String DEFAULT_ROOT_URL = Constants.backendUrl("https://backend.example/_ah/api/");
    /**
     * The trailing slash is needed because the base URL is plain concatenation: the root, then
     * "notificationApi/v2/", then a request path such as "notification".
     */
    public static final String DEFAULT_SERVICE_PATH = "notificationApi/v2/";
    /**
     * Computed once at class initialization from the default root; a root URL set later on a
     * Builder does not change this constant.
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;
}
