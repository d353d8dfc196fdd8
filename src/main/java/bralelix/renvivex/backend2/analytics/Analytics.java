/*
 * A Google API JSON client for the backend's analytics service. Its two factory methods build a
 * POST request, apply the client initializer and return it unsent; the caller must execute it.
 * Each request carries its single argument as an @Key field with no body. The Builder fixes the
 * root URL, service path and batch path defaults.
 */
package bralelix.renvivex.backend2.analytics;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import bralelix.renvivex.Helpers.Constants;

/**
 * Client for the feedback and family invite endpoint.
 */
public class Analytics extends AbstractGoogleJsonClient {

    /**
     * A shortcut that uses the Builder defaults for the root URL, service path and batch path.
     */
    public Analytics(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * Package-private; reached through Builder.build or the public constructor.
     */
    Analytics(Builder builder) {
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
     * The feedback travels as a query parameter; the request has no body.
     */
    public SendUserFeedback sendUserFeedback(String feedback) throws IOException {
        // The returned request has not been sent yet; nothing goes over the network until execute
        // is called on it.
        SendUserFeedback result = new SendUserFeedback(feedback);
        initialize(result);
        return result;
    }

    public SendFamilyInvite sendFamilyInvite(String email) throws IOException {
        // Same flow as sendUserFeedback, with the email as the request's only parameter.
        SendFamilyInvite result = new SendFamilyInvite(email);
        initialize(result);
        return result;
    }

    /**
     * POST to DEFAULT_BASE_URL plus "sendUserFeedback". The response type is Void, so no result
     * object is parsed into.
     */
    public class SendUserFeedback extends AnalyticsRequest<Void> {
        private static final String REST_PATH = "sendUserFeedback";

        @Key
        private String feedback;

        protected SendUserFeedback(String feedback) {
            // Null content means the request has no body, so the @Key field is the only data sent.
            super(Analytics.this, "POST", REST_PATH, null, Void.class);
            // A null feedback throws NullPointerException with this message before any request
            // exists.
            this.feedback = Preconditions.checkNotNull(feedback, "Required parameter feedback must be specified.");
        }

        /**
         * These overrides narrow the return type so chained calls keep the SendUserFeedback type.
         * Each cast holds because the base setter returns this.
         */
        @Override
        public SendUserFeedback setAlt(String alt) {
            return (SendUserFeedback) super.setAlt(alt);
        }

        @Override
        public SendUserFeedback setFields(String fields) {
            return (SendUserFeedback) super.setFields(fields);
        }

        @Override
        public SendUserFeedback setKey(String key) {
            return (SendUserFeedback) super.setKey(key);
        }

        @Override
        public SendUserFeedback setOauthToken(String oauthToken) {
            return (SendUserFeedback) super.setOauthToken(oauthToken);
        }

        @Override
        public SendUserFeedback setPrettyPrint(Boolean prettyPrint) {
            return (SendUserFeedback) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public SendUserFeedback setQuotaUser(String quotaUser) {
            return (SendUserFeedback) super.setQuotaUser(quotaUser);
        }

        @Override
        public SendUserFeedback setUserIp(String userIp) {
            return (SendUserFeedback) super.setUserIp(userIp);
        }

        public String getFeedback() {
            return feedback;
        }

        public SendUserFeedback setFeedback(String feedback) {
            this.feedback = feedback;
            return this;
        }

        @Override
        public SendUserFeedback set(String parameterName, Object value) {
            return (SendUserFeedback) super.set(parameterName, value);
        }
    }

    /**
     * POST to DEFAULT_BASE_URL plus "sendFamilyInvite", with the email as the only parameter and
     * no body.
     */
    public class SendFamilyInvite extends AnalyticsRequest<Void> {
        private static final String REST_PATH = "sendFamilyInvite";

        @Key
        private String email;

        protected SendFamilyInvite(String email) {
            super(Analytics.this, "POST", REST_PATH, null, Void.class);
            // A null email throws NullPointerException here.
            this.email = Preconditions.checkNotNull(email, "Required parameter email must be specified.");
        }

        /**
         * Covariant overrides for chaining, as in SendUserFeedback.
         */
        @Override
        public SendFamilyInvite setAlt(String alt) {
            return (SendFamilyInvite) super.setAlt(alt);
        }

        @Override
        public SendFamilyInvite setFields(String fields) {
            return (SendFamilyInvite) super.setFields(fields);
        }

        @Override
        public SendFamilyInvite setKey(String key) {
            return (SendFamilyInvite) super.setKey(key);
        }

        @Override
        public SendFamilyInvite setOauthToken(String oauthToken) {
            return (SendFamilyInvite) super.setOauthToken(oauthToken);
        }

        @Override
        public SendFamilyInvite setPrettyPrint(Boolean prettyPrint) {
            return (SendFamilyInvite) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public SendFamilyInvite setQuotaUser(String quotaUser) {
            return (SendFamilyInvite) super.setQuotaUser(quotaUser);
        }

        @Override
        public SendFamilyInvite setUserIp(String userIp) {
            return (SendFamilyInvite) super.setUserIp(userIp);
        }

        public String getEmail() {
            return email;
        }

        public SendFamilyInvite setEmail(String email) {
            this.email = email;
            return this;
        }

        @Override
        public SendFamilyInvite set(String parameterName, Object value) {
            return (SendFamilyInvite) super.set(parameterName, value);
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
            // Sets the batch path explicitly, since the super constructor used here takes no batch
            // path.
            setBatchPath(DEFAULT_BATCH_PATH);
        }

        @Override
        public Analytics build() {
            // The new client reads transport, URLs and initializers from this builder.
            return new Analytics(this);
        }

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
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the analytics library.", new Object[]{GoogleUtils.VERSION});
    }

    /**
     * The static check above runs before DEFAULT_ROOT_URL is computed. The constant fields are
     * inlined by the compiler.
     */
    public static final String DEFAULT_BATCH_PATH = "batch";

    /**
     * The system property renvivex.backend.url, when set, replaces the scheme and host.
     */
    public static final String DEFAULT_ROOT_URL = Constants.backendUrl("https://backend.example/_ah/api/");
    public static final String DEFAULT_SERVICE_PATH = "analytics/v1/";
    /**
     * Must stay below DEFAULT_ROOT_URL: static fields initialize in text order, and
     * DEFAULT_ROOT_URL is not a compile-time constant.
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;
}
