/*
 * Collects ringtones from three backend sources and stores them in the local database: the general
 * tone list, the user's purchases and the user's own uploads. syncTones first obtains a credential
 * from AuthManager, runs the three fetches in parallel on the IO scheduler, joins their lists and
 * passes the result to persistTones. Each fetch helper builds its own endpoint client on every
 * call.
 */
package bralelix.renvivex.networkRequests;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpRequestInitializer;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MyGoogleAccountCredential;
import bralelix.renvivex.backend2.toneApi.ToneApi;
import bralelix.renvivex.backend2.toneApi.model.Tone;
import bralelix.renvivex.backend2.userToneEndpointApi.model.UserTone;

import timber.log.Timber;

public class ToneManager {

    private static final String TAG = "ToneManager";

    /**
     * Uses a client with no request initializer, and PurchasedTonesManager calls it once for each
     * purchased tone.
     */
    public static Tone getToneFromCloudById(Long toneId) throws IOException {
        ToneApi.Builder builder = new ToneApi.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                null)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"));
        ToneApi toneService = builder.build();

        return toneService.get(toneId).execute();
    }

    /**
     * Unlike in getAllTonesFromCloud, a network error propagates here as IOException.
     */
    public static List<Tone> getPaidTonesFromCloud(HttpRequestInitializer requestInitializer) throws IOException {
        ToneApi.Builder builder = new ToneApi.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                requestInitializer)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"));
        ToneApi toneService = builder.build();

        return toneService.getPaidTones().execute().getItems();
    }

    public static List<Tone> getAllTonesFromCloud(HttpRequestInitializer requestInitializer) {
        ToneApi.Builder builder = new ToneApi.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                requestInitializer)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"));
        ToneApi toneService = builder.build();

        // A failed request is logged and turned into an empty list, so during a sync this source
        // simply contributes no tones.
        try {
            return toneService.list().execute().getItems();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new ArrayList<>();
    }

    public static Single<Boolean> syncTones(Context context) {
        return AuthManager.getInstance(context).getCredentialAsync()
                .flatMap((googleCredential -> {
                    // The three Singles subscribe on IO threads independently, so the fetches
                    // overlap. mergeWith emits their lists in whatever order they finish, and
                    // collectInto appends each one into a single list. An error from any source,
                    // such as the purchased-tones lookup throwing when offline, fails the whole
                    // sync.
                    Single<List<Tone>> cloudTonesSingle = Single.fromCallable(() -> ToneManager.getAllTonesFromCloud(googleCredential))
                            .subscribeOn(Schedulers.io());

                    Single<List<Tone>> purchasedTonesSingle = Single.fromCallable(() -> PurchasedTonesManager.getBoughtTonesByUser(Database.getInstance(context).getSetting().getAccountName(), googleCredential))
                            .subscribeOn(Schedulers.io());

                    Single<List<Tone>> userTones = Single.fromCallable(() -> ToneManager.getConvertedUploadTones(context, googleCredential))
                            .subscribeOn(Schedulers.io());

                    // gather cloud, purchased and uploaded tones into one list
                    return cloudTonesSingle.mergeWith(purchasedTonesSingle).mergeWith(userTones)
                            .collectInto(new ArrayList<Tone>(), List::addAll);
                }))
                .flatMap(tones -> Single.fromCallable(() -> ToneManager.persistTones(tones, context)))
                .subscribeOn(Schedulers.io());
    }

    private static List<Tone> getConvertedUploadTones(Context context, MyGoogleAccountCredential credential) {
        // Fetches the uploads for the account name in the local settings, using the same
        // credential as the other sources.
        return convertToTonesList(UserToneApi.Companion.getInstance(credential)
                .listAllUserTones(Database.getInstance(context)
                        .getSetting().getAccountName()));
    }

    private static List<Tone> convertToTonesList(List<UserTone> userTones) {
        List<Tone> tones = new ArrayList<>();
        for(UserTone userTone : userTones) {
            Tone newTone = new Tone();
            // The id is a new random long drawn on each call, so an uploaded tone gets a different
            // id on each sync, and its URL becomes the file name.
            newTone.setId(new Random().nextLong());
            newTone.setFileName(userTone.getUrl());
            newTone.setName(userTone.getToneName());

            tones.add(newTone);
        }

        return tones;
    }

    private static boolean persistTones(List<Tone> tones, Context context) {
        // An empty result returns false without touching the database, so a sync where every
        // source came back empty does not clear the stored tones.
        if(tones.size() != 0) {
            Database db = Database.getInstance(context);
            List<Long> toneIdsToKeep = new ArrayList<>();

            for (Tone tone : tones) {
                Timber.d("persistTones: %s", tone.getName());
                toneIdsToKeep.add(tone.getId());
            }

            // The ids of all gathered tones go to deleteTonesNoLongerValid before addNewTones
            // runs; for example, tones with ids 4 and 9 give the keep list [4, 9].
            db.deleteTonesNoLongerValid(toneIdsToKeep);
            db.addNewTones(tones);

            return true;
        } else {
            return false;
        }
    }
}
