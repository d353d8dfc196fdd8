/*
 * Wraps the backend endpoint that lists Sonos players and sends broadcasts to them. getInstance
 * rebuilds the shared client on every call with the given request initializer, so each caller gets
 * a client bound to the credential it passes. Both calls run synchronously and hand any
 * IOException straight to the caller.
 */
package bralelix.renvivex.networkRequests;

import androidx.annotation.NonNull;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.List;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.backend2.sonosControl.SonosControl;
import bralelix.renvivex.backend2.sonosControl.model.Player;
import bralelix.renvivex.backend2.sonosControl.model.SonosRemoteBroadcast;

public class SonosControlApi {
    private final String TAG = getClass().getSimpleName();
    private SonosControl mSonosControlService;
    private static SonosControlApi mInstance;

    private SonosControlApi(HttpRequestInitializer requestInitializer){

        SonosControl.Builder builder = new SonosControl.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                requestInitializer)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"));

        mSonosControlService = builder.build();
    }

    /**
     * Unlike the other wrappers, there is no reuse path: the initializer is required, and each
     * call replaces the old instance with a new one.
     */
    public synchronized static SonosControlApi getInstance(@NonNull HttpRequestInitializer requestInitializer) {
            mInstance = null;
            mInstance = new SonosControlApi(requestInitializer);
            return mInstance;
    }

    public List<Player> getPlayers() throws IOException {
        try {
            return mSonosControlService.getPlayers().execute().getItems();
        } catch (IOException e) {
            // Rethrown as it is: an HttpResponseException for an HTTP error status, another
            // IOException when the network fails.
            throw e;
        }
    }
    /**
     * Executes the broadcast request and ignores any response body, so only failures reach the
     * caller.
     */
    public void broadcast(SonosRemoteBroadcast broadcast) throws IOException {
        try {
            mSonosControlService.broadcast(broadcast).execute();
        } catch (IOException e) {
            throw e;
        }
    }
}
