/*
 * Builds a JSON REST client for the growthApi service on top of google-api-client, with no request
 * types of its own. Callers either use the public constructor, which wraps a default Builder, or
 * configure a Builder and call build(). Both paths end in the package-private constructor, which
 * hands the Builder to AbstractGoogleJsonClient. The static block checks the library version when
 * the class loads, before DEFAULT_ROOT_URL is computed. The Builder takes DEFAULT_ROOT_URL,
 * DEFAULT_SERVICE_PATH and DEFAULT_BATCH_PATH as its starting values.
 */
package bralelix.renvivex.backend2.growthApi;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

import bralelix.renvivex.Helpers.Constants;

/**
 * Client for the growth statistics endpoint. No method of it is called.
 */
public class GrowthApi extends AbstractGoogleJsonClient {

    /**
     * Shortcut for building from a fresh Builder with no extra settings, so the root URL, service
     * path and batch path stay at the class defaults.
     */
    public GrowthApi(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this(new Builder(transport, jsonFactory, httpRequestInitializer));
    }

    /**
     * Package-private, so outside code goes through the public constructor or Builder.build(); the
     * superclass constructor reads the Builder's settings into this client.
     */
    GrowthApi(Builder builder) {
        super(builder);
    }

    /**
     * Applies the client-wide request initializer, if one was set on the Builder.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        // Keeps one place where every request passes before it is returned; dropping the super
        // call would skip the initializer configured on the Builder.
        super.initialize(httpClientRequest);
    }

    /**
     * The last argument to super is false, so responses are read as plain JSON with no "data"
     * wrapper.
     */
    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // Starts from the class defaults; setRootUrl or setServicePath can replace them any
            // time before build().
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
        public GrowthApi build() {
            // Each call returns a new client built from the settings the Builder holds at that
            // moment.
            return new GrowthApi(this);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            // Each setter here delegates to the superclass and casts the result back to Builder,
            // so chained calls still end in a build() that returns GrowthApi; the cast holds
            // because the superclass setters return this.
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
         * Fills the same slot as setGoogleClientRequestInitializer. Whichever of the two is called
         * last wins.
         */
        public Builder setGrowthApiRequestInitializer(GrowthApiRequestInitializer growthApiRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(growthApiRequestInitializer);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }

    static {
        // Throws IllegalStateException at class load unless google-api-client is 1.x with minor
        // version 15 or higher.
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the growthApi library.", new Object[]{GoogleUtils.VERSION});
    }

    /**
     * A compile-time constant, so its value is inlined and already set while the static block
     * runs.
     */
    public static final String DEFAULT_BATCH_PATH = "batch";

    /**
     * The system property renvivex.backend.url, when set, replaces the scheme and host.
     */
    public static final String DEFAULT_ROOT_URL = Constants.backendUrl("https://backend.example/_ah/api/");
    /**
     * Also a compile-time constant; it is joined after the root URL to form the base of every
     * request path.
     */
    public static final String DEFAULT_SERVICE_PATH = "growthApi/v1/";
    /**
     * Evaluated in textual order after DEFAULT_ROOT_URL, which is computed by a method call and so
     * is not a compile-time constant; placed above that line, this one would read null and yield
     * "nullgrowthApi/v1/".
     */
    public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;
}
