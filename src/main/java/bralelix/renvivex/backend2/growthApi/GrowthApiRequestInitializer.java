/*
 * Prepares each GrowthApi request before it runs. The library base applies the key and userIp
 * given to a constructor, and then a subclass hook receives the request typed as GrowthApiRequest.
 */
package bralelix.renvivex.backend2.growthApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

public class GrowthApiRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

    public GrowthApiRequestInitializer() {
        super();
    }

    public GrowthApiRequestInitializer(String key) {
        super(key);
    }

    public GrowthApiRequestInitializer(String key, String userIp) {
        super(key, userIp);
    }

    @Override
    public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request) throws IOException {
        super.initializeJsonRequest(request);
        // The hook runs after the base, so it sees and may overwrite key and userIp. A request of
        // any other type fails here with ClassCastException.
        initializeGrowthApiRequest((GrowthApiRequest<?>) request);
    }

    /**
     * Initializes GrowthApi request.
     *
     * <p>
     * Default implementation does nothing. Called from
     * {@link #initializeJsonRequest(AbstractGoogleJsonClientRequest)}.
     * </p>
     *
     * @throws IOException I/O exception
     */
    protected void initializeGrowthApiRequest(GrowthApiRequest<?> request) throws IOException {
    }
}
