/*
 * Builds a JSON REST client for the purchasedToneApi service and defines its two calls: listing
 * the tones bought under an account name, and storing a new purchase record. Each factory method
 * creates a request object, runs initialize on it so the client-wide initializer sees it, and
 * returns it unsent; the caller sets optional parameters and then calls execute(). The request
 * classes are inner classes, so each request stays bound to the client that made it and uses that
 * client's root URL, service path and transport. The Builder supplies the URL defaults, and the
 * static block checks the library version at class load.
 */
package bralelix.renvivex.backend2.purchasedToneApi;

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
import bralelix.renvivex.backend2.purchasedToneApi.model.CollectionResponsePurchasedTone;
import bralelix.renvivex.backend2.purchasedToneApi.model.PurchasedTone;

/**
 * Client for the tones users bought.
 */
public class PurchasedToneApi extends AbstractGoogleJsonClient {

    /**
     * Shortcut for building from a fresh Builder, keeping the class-default root URL, service path
     * and batch path.
     */
    public PurchasedToneApi(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * Package-private, so clients come from the public constructor or Builder.build(); the
     * superclass reads the Builder's settings.
     */
    PurchasedToneApi(Builder builder) {
        super(builder);
    }

    /**
     * Applies the client-wide request initializer, if one was set on the Builder.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        // Both factory methods pass through here; dropping the super call would skip the
        // initializer set on the Builder.
        super.initialize(httpClientRequest);
    }

    /**
     * A null accountName makes the request constructor throw NullPointerException, before
     * initialize runs. Nothing goes over the network until execute() is called on the returned
     * object.
     */
    public FindPurchasedTonesByAccountName findPurchasedTonesByAccountName(String accountName) throws IOException {
        FindPurchasedTonesByAccountName result = new FindPurchasedTonesByAccountName(accountName);
        // Runs before the request is handed back, so the Builder's request initializer sets its
        // values first and any setter the caller uses afterwards overwrites them.
        initialize(result);
        return result;
    }

    /**
     * content becomes the JSON body of a POST; the server's reply is parsed into a new
     * PurchasedTone object rather than written back into content.
     */
    public Insert insert(PurchasedTone content) throws IOException {
        Insert result = new Insert(content);
        initialize(result);
        return result;
    }

    /**
     * The {accountName} placeholder is expanded from the accountName field: with accountName "x"
     * the call goes to the base URL followed by purchasedtone/user/x, and the reply is parsed as a
     * CollectionResponsePurchasedTone.
     */
    public class FindPurchasedTonesByAccountName extends PurchasedToneApiRequest<CollectionResponsePurchasedTone> {
        private static final String REST_PATH = "purchasedtone/user/{accountName}";

        @Key
        private String accountName;

        protected FindPurchasedTonesByAccountName(String accountName) {
            super(PurchasedToneApi.this, "GET", REST_PATH, null, CollectionResponsePurchasedTone.class);
            // checkNotNull returns its argument, so the check and the assignment happen in one
            // step; only null is rejected, not an empty string.
            this.accountName = Preconditions.checkNotNull(accountName, "Required parameter accountName must be specified.");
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
        public FindPurchasedTonesByAccountName setAlt(String alt) {
            // Each setter here delegates to PurchasedToneApiRequest and casts back to this class,
            // so chains stay typed to FindPurchasedTonesByAccountName; the cast holds because the
            // parent setters return this.
            return (FindPurchasedTonesByAccountName) super.setAlt(alt);
        }

        @Override
        public FindPurchasedTonesByAccountName setFields(String fields) {
            return (FindPurchasedTonesByAccountName) super.setFields(fields);
        }

        @Override
        public FindPurchasedTonesByAccountName setKey(String key) {
            return (FindPurchasedTonesByAccountName) super.setKey(key);
        }

        @Override
        public FindPurchasedTonesByAccountName setOauthToken(String oauthToken) {
            return (FindPurchasedTonesByAccountName) super.setOauthToken(oauthToken);
        }

        @Override
        public FindPurchasedTonesByAccountName setPrettyPrint(Boolean prettyPrint) {
            return (FindPurchasedTonesByAccountName) super.setPrettyPrint(prettyPrint);
        }

        @Override
        public FindPurchasedTonesByAccountName setQuotaUser(String quotaUser) {
            return (FindPurchasedTonesByAccountName) super.setQuotaUser(quotaUser);
        }

        @Override
        public FindPurchasedTonesByAccountName setUserIp(String userIp) {
            return (FindPurchasedTonesByAccountName) super.setUserIp(userIp);
        }

        public String getAccountName() {
            return accountName;
        }

        /**
         * The value set here is the one expanded into the path when the request is built,
         * replacing what the constructor stored.
         */
        public FindPurchasedTonesByAccountName setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        @Override
        public FindPurchasedTonesByAccountName set(String parameterName, Object value) {
            // A name that matches no @Key field is kept as an extra entry and sent as a query
            // parameter; a matching name writes that field.
            return (FindPurchasedTonesByAccountName) super.set(parameterName, value);
        }
    }

    /**
     * Posts to the base URL followed by purchasedtone; with no placeholders in the path, each
     * non-null parameter goes into the query string.
     */
    public class Insert extends PurchasedToneApiRequest<PurchasedTone> {
        private static final String REST_PATH = "purchasedtone";

        protected Insert(PurchasedTone content) {
            // The body is serialized with the client's JsonFactory when the request is built, and
            // the reply is parsed as PurchasedTone.
            super(PurchasedToneApi.this, "POST", REST_PATH, content, PurchasedTone.class);
        }

        @Override
        public Insert setAlt(String alt) {
            // Same covariant cast as in FindPurchasedTonesByAccountName, so chains keep the Insert
            // type.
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
            // Unknown parameter names are stored and sent as extra query parameters.
            return (Insert) super.set(parameterName, value);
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
        public PurchasedToneApi build() {
            // Each call returns a new client from the settings the Builder holds at that moment.
            return new PurchasedToneApi(this);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            // Each setter casts the superclass result back to Builder so chains end in a build()
            // returning PurchasedToneApi; the cast holds because the superclass returns this.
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
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the purchasedToneApi library.", new Object[]{GoogleUtils.VERSION});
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
    public static final String DEFAULT_SERVICE_PATH = "purchasedToneApi/v1/";
    /**
     * Evaluated after DEFAULT_ROOT_URL in textual order; moved above it, this line would read null
     * and give "nullpurchasedToneApi/v1/".
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;
}
