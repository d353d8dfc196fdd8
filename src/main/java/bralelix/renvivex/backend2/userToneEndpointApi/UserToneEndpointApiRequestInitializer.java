/*
 * Initializes every request sent by the client. The superclass first applies the optional key and
 * userIp given to the constructor, then the initializeUserToneEndpointApiRequest hook runs; it
 * does nothing unless a subclass overrides it. initializeJsonRequest is final, which fixes that
 * order, and its cast throws ClassCastException for any request that is not a
 * UserToneEndpointApiRequest.
 */
package bralelix.renvivex.backend2.userToneEndpointApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

public class UserToneEndpointApiRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

    public UserToneEndpointApiRequestInitializer() {
    }

    public UserToneEndpointApiRequestInitializer(String key) {
        super(key);
    }

    public UserToneEndpointApiRequestInitializer(String key, String userIp) {
        super(key, userIp);
    }

    protected void initializeUserToneEndpointApiRequest(UserToneEndpointApiRequest<?> request) throws IOException {
    }

    public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request) throws IOException {
        super.initializeJsonRequest(request);
        initializeUserToneEndpointApiRequest((UserToneEndpointApiRequest<?>) request);
    }
}
