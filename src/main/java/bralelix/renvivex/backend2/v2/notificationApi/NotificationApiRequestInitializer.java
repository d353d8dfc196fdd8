package bralelix.renvivex.backend2.v2.notificationApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * Sets an API key and user IP on every request the client builds.
 */
public class NotificationApiRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

    public NotificationApiRequestInitializer() {
    }

    public NotificationApiRequestInitializer(String key) {
        super(key);
    }

    public NotificationApiRequestInitializer(String key, String userIp) {
        super(key, userIp);
    }

    /**
     * Per-request hook that does nothing by default. Override it to add settings to every request.
     */
    protected void initializeNotificationApiRequest(NotificationApiRequest<?> request) throws IOException {
    }

    /**
     * Declared final so the common key and userIp step always runs before the hook.
     */
    @Override
    public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request) throws IOException {
        super.initializeJsonRequest(request);
        initializeNotificationApiRequest((NotificationApiRequest<?>) request);
    }
}
