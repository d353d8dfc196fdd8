package bralelix.renvivex.backend2.messaging;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Client for the messaging service. Requests go to DEFAULT_ROOT_URL plus DEFAULT_SERVICE_PATH
 * unless the Builder overrides the root URL or service path.
 */
public class Messaging extends AbstractGoogleJsonClient {

    static {
        // This check runs once, when the class loads. Any google-api-client that is not major
        // version 1 with minor version at least 15 fails with IllegalStateException: 1.14 fails,
        // 1.15 passes, 2.0 fails.
        Preconditions.checkState(
            GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15,
            "You are currently running with version %s of google-api-client. " +
            "You need at least version 1.15 of google-api-client to run version " +
            "1.25.0 of the messaging library.", GoogleUtils.VERSION);
    }

    /**
     * The default encoded root URL of the service.
     */
    public static final String DEFAULT_ROOT_URL = "https://api-backend.example/_ah/api/";

    /**
     * The default encoded service path of the service.
     */
    public static final String DEFAULT_SERVICE_PATH = "messaging/v1/";

    /**
     * The default encoded batch path of the service.
     */
    public static final String DEFAULT_BATCH_PATH = "batch";

    /**
     * The default encoded base URL of the service.
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

    /**
     * Constructor.
     *
     * <p>
     * Use {@link Builder} if you need to specify any of the optional parameters.
     * </p>
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer
     */
    public Messaging(HttpTransport transport, JsonFactory jsonFactory,
                            HttpRequestInitializer httpRequestInitializer) {
        // Delegates to the Builder so that the root URL, service path and batch path defaults are
        // applied in one place.
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * @param builder builder
     */
    Messaging(Builder builder) {
        // Package-private, so outside code has to go through the public constructor or
        // Builder.build.
        super(builder);
    }

    /**
     * Adds nothing of its own. The parent applies the configured GoogleClientRequestInitializer to
     * each request.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Create a request for the method "sendMessage".
     *
     * This request holds the parameters needed by the messaging server.  After setting any optional
     * parameters, call the {@link SendMessage#execute()} method to invoke the remote operation.
     *
     * @param message message text
     * @param type message type
     * @return the request
     */
    public SendMessage sendMessage(String message, String type) throws IOException {
        // The SendMessage constructor throws NullPointerException for a null message or type,
        // before initialize is reached.
        SendMessage result = new SendMessage(message, type);
        // This must run before the request is returned, so that the client's request initializer,
        // such as an API key, is applied to it.
        initialize(result);
        return result;
    }

    /**
     * Builder for {@link Messaging}.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        /**
         * Returns an instance of a new builder.
         *
         * @param transport HTTP transport
         * @param jsonFactory JSON factory
         * @param httpRequestInitializer HTTP request initializer
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                HttpRequestInitializer httpRequestInitializer) {
            // The final false is the legacyDataWrapper flag, so JSON bodies are not wrapped in a
            // "data" object.
            super(
                    transport,
                    jsonFactory,
                    DEFAULT_ROOT_URL,
                    DEFAULT_SERVICE_PATH,
                    httpRequestInitializer,
                    false);
            // The batch path is not a constructor argument of the parent, so it is set after
            // super.
            setBatchPath(DEFAULT_BATCH_PATH);
        }

        /** Builds a new instance of {@link Messaging}. */
        @Override
        public Messaging build() {
            return new Messaging(this);
        }

        /**
         * This and the following overrides only narrow the return type to Builder, so a chain of
         * setters can end in build().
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

        /**
         * Set the {@link MessagingRequestInitializer}.
         */
        public Builder setMessagingRequestInitializer(
                MessagingRequestInitializer messagingRequestInitializer) {
            // This fills the same slot as setGoogleClientRequestInitializer, so whichever of the
            // two is called last wins.
            return (Builder) super.setGoogleClientRequestInitializer(messagingRequestInitializer);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(
                GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }

    /**
     * GET request to the "messaging" path carrying a message and its type.
     */
    public class SendMessage extends MessagingRequest<Void> {

        /**
         * This path is relative to the root URL plus service path, giving "messaging/v1/messaging"
         * under the default root.
         */
        private static final String REST_PATH = "messaging";

        /**
         * Create a request for the method "sendMessage".
         *
         * This request holds the parameters needed by the the messaging server.  After setting any
         * optional parameters, call the {@link SendMessage#execute()} method to invoke the remote
         * operation.
         *
         * @param message message text
         * @param type message type
         */
        protected SendMessage(String message, String type) {
            // A GET request with no body. message and type are @Key fields, so they are sent as
            // query parameters. With Void as the response class, no response body is parsed.
            super(Messaging.this, "GET", REST_PATH, null, Void.class);
            // Null is rejected only here. setMessage and setType below do not check, so a null can
            // still be set afterwards.
            this.message = com.google.api.client.util.Preconditions.checkNotNull(message, "Required parameter message must be specified.");
            this.type = com.google.api.client.util.Preconditions.checkNotNull(type, "Required parameter type must be specified.");
        }

        /**
         * The parent declares this protected, and this override makes it public for callers.
         */
        @Override
        public com.google.api.client.http.HttpResponse executeUsingHead() throws IOException {
            return super.executeUsingHead();
        }

        @Override
        public com.google.api.client.http.HttpRequest buildHttpRequestUsingHead() throws IOException {
            return super.buildHttpRequestUsingHead();
        }

        /**
         * These setters only narrow the return type to SendMessage, so chaining keeps the concrete
         * request.
         */
        @Override
        public SendMessage setAlt(java.lang.String alt) {
            return (SendMessage) super.setAlt(alt);
        }

        @Override
        public SendMessage setFields(java.lang.String fields) {
            return (SendMessage) super.setFields(fields);
        }

        @Override
        public SendMessage setKey(java.lang.String key) {
            return (SendMessage) super.setKey(key);
        }

        @Override
        public SendMessage setOauthToken(java.lang.String oauthToken) {
            return (SendMessage) super.setOauthToken(oauthToken);
        }

        @Override
        public SendMessage setPrettyPrint(java.lang.Boolean prettyPrint) {
            return (SendMessage) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public SendMessage setQuotaUser(java.lang.String quotaUser) {
            return (SendMessage) super.setQuotaUser(quotaUser);
        }

        @Override
        public SendMessage setUserIp(java.lang.String userIp) {
            return (SendMessage) super.setUserIp(userIp);
        }

        /**
         * The field name is the query parameter name, "message".
         */
        @com.google.api.client.util.Key
        private String message;

        public String getMessage() {
            return message;
        }

        public SendMessage setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Sent as the query parameter "type".
         */
        @com.google.api.client.util.Key
        private String type;

        public String getType() {
            return type;
        }

        public SendMessage setType(String type) {
            this.type = type;
            return this;
        }

        @Override
        public SendMessage set(String parameterName, Object value) {
            return (SendMessage) super.set(parameterName, value);
        }
    }
}
