package bralelix.renvivex.backend2.userEndpointApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * Sets an API key and user IP on every request the client builds.
 */
public class UserEndpointApiRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

    public UserEndpointApiRequestInitializer() {
    }

    public UserEndpointApiRequestInitializer(String key) {
        super(key);
    }

    public UserEndpointApiRequestInitializer(String key, String userIp) {
        super(key, userIp);
    }

    /**
     * Per-request hook that does nothing by default. Override it to add settings to every request.
     */
    protected void initializeUserEndpointApiRequest(UserEndpointApiRequest<?> request) throws IOException {
    }

    /**
     * Declared final so the common key and userIp step always runs before the hook.
     */
    @Override
    public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request) throws IOException {
        super.initializeJsonRequest(request);
        initializeUserEndpointApiRequest((UserEndpointApiRequest<?>) request);
    }
}
