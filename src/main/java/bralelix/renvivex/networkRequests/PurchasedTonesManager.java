/*
 * Looks up the tones a user has bought. It fetches the user's purchase records from the backend
 * with the given request initializer, then loads each referenced tone by id through ToneManager.
 * It throws when offline rather than returning an empty list, so callers can tell no purchases
 * from no connection.
 */
package bralelix.renvivex.networkRequests;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.ArrayList;
import java.util.List;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.MyApplication;
import bralelix.renvivex.backend2.purchasedToneApi.PurchasedToneApi;
import bralelix.renvivex.backend2.purchasedToneApi.model.PurchasedTone;
import bralelix.renvivex.backend2.toneApi.model.Tone;

public class PurchasedTonesManager {

    public static List<Tone> getBoughtTonesByUser(String accountName,
                                                  HttpRequestInitializer requestInitializer) throws Exception {
        List<Tone> purchasedTones = new ArrayList<>();

        PurchasedToneApi purchasedToneService = new PurchasedToneApi.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                requestInitializer)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"))
                .build();

        if (ConnectivityHelper.hasActiveInternetConnection(MyApplication.getContext())) {
            List<PurchasedTone> purchasedTonesCloud =
                    purchasedToneService.findPurchasedTonesByAccountName(accountName).execute().getItems();

            // A response without items gives null here, which leaves the result list empty.
            if(purchasedTonesCloud != null){
                for (PurchasedTone purchasedTone : purchasedTonesCloud) {
                    // Makes one extra request per purchase with ToneManager's client, which has no
                    // request initializer; an IOException from any of these requests aborts the
                    // whole lookup.
                    purchasedTones.add(ToneManager.getToneFromCloudById(purchasedTone.getToneId()));
                }
            }
        } else {
            throw new Exception("No internet connection");
        }

        return purchasedTones;
    }
}
