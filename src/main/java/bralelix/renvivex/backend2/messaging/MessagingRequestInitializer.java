/*
 * Prepares each Messaging request before it runs, once registered through
 * Messaging.Builder.setMessagingRequestInitializer. The library base applies the key and userIp
 * given to a constructor, and then a subclass hook receives the request typed as MessagingRequest.
 */
package bralelix.renvivex.backend2.messaging;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

public class MessagingRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

    public MessagingRequestInitializer() {
        super();
    }

    public MessagingRequestInitializer(String key) {
        super(key);
    }

    public MessagingRequestInitializer(String key, String userIp) {
        super(key, userIp);
    }

    @Override
    public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request) throws IOException {
        super.initializeJsonRequest(request);
        // Called after the base, so the hook can override key or userIp. Passing a request that is
        // not a MessagingRequest throws ClassCastException.
        initializeMessagingRequest((MessagingRequest<?>) request);
    }

    /**
     * Initializes Messaging request.
     *
     * <p>
     * Default implementation does nothing. Called from
     * {@link #initializeJsonRequest(AbstractGoogleJsonClientRequest)}.
     * </p>
     *
     * @throws IOException I/O exception
     */
    protected void initializeMessagingRequest(MessagingRequest<?> request) throws IOException {
    }
}
