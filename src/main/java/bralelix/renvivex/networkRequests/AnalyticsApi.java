/*
 * Wraps a generated analytics endpoint client so callers can send user feedback and family invites
 * to the backend. The first getInstance call must pass a request initializer, which builds a fresh
 * shared instance. Later calls that pass null reuse that instance, and close drops it so
 * null-initializer calls return null again.
 */
package bralelix.renvivex.networkRequests;

import androidx.annotation.Nullable;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.backend2.analytics.Analytics;

public class AnalyticsApi {
    private static AnalyticsApi mInstance;

    private Analytics mAnalyticsService;

    private AnalyticsApi(HttpRequestInitializer requestInitializer){

        Analytics.Builder builder = new Analytics.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                requestInitializer)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"));

        mAnalyticsService = builder.build();
    }

    /**
     * A non-null initializer always replaces the shared instance, so the latest credential wins.
     * Null only returns what already exists and never builds a client, unlike the notification and
     * registration wrappers.
     */
    public synchronized static AnalyticsApi getInstance(@Nullable HttpRequestInitializer requestInitializer) {
        if(requestInitializer != null){
            mInstance = null;
            mInstance = new AnalyticsApi(requestInitializer);
            return mInstance;
        } else if(mInstance != null) {
            return mInstance;
        } else {
            return  null;
        }
    }

    /**
     * Runs the request synchronously on the calling thread, so transport or HTTP errors surface as
     * IOException.
     */
    public void sendUserFeedback(String feedback) throws IOException {
        mAnalyticsService.sendUserFeedback(feedback).execute();
    }

    public void sendFamilyInvite(String email) throws IOException{
        mAnalyticsService.sendFamilyInvite(email).execute();
    }

    public static void close(){
        mInstance = null;
    }
}
