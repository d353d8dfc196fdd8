/*
 * Builds user registration records and pushes them to the backend user endpoint, or pulls a user
 * record by account name. Most pushes convert the current Setting with MyTools.settingToRegRecord
 * and add the remaining notification balance from PersistentStorage. Two of the update paths also
 * set lat from the stored family type. getInstance stores the context in a static field that all
 * methods use and keeps one shared client, which AuthManager.signOut discards through close.
 */
package bralelix.renvivex.networkRequests;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.backend2.userEndpointApi.UserEndpointApi;
import bralelix.renvivex.backend2.userEndpointApi.model.RenvivexUser;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;

import timber.log.Timber;

public class RegistrationApi {
    private static final String TAG = "RegistrationApi";

    private final UserEndpointApi mRegService;

    private static RegistrationApi mInstance;
    /**
     * Static and overwritten on each getInstance call, so every method uses the context passed
     * last.
     */
    private static Context mContext;


    /*
    * The purpose of this class is to pull down cloud settings and push
    * local settings up to the cloud.
    * */

    private RegistrationApi(HttpRequestInitializer requestInitializer){

        UserEndpointApi.Builder builder = new UserEndpointApi.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                requestInitializer)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"));
        mRegService = builder.build();
    }

    private RegistrationApi () {

        UserEndpointApi.Builder builder = new UserEndpointApi.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                null)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"));
        mRegService = builder.build();
    }

    /**
     * A non-null initializer always rebuilds the client so it carries the latest credential. Null
     * reuses the existing client or, if there is none, builds one with no initializer.
     */
    public synchronized static RegistrationApi getInstance(Context context, @Nullable HttpRequestInitializer requestInitializer) {
        mContext = context;

        if(requestInitializer != null){
            mInstance = null;
            mInstance = new RegistrationApi(requestInitializer);
            return mInstance;
        } else if(mInstance != null) {
            return mInstance;
        } else {
            mInstance = new RegistrationApi();
            return mInstance;
        }
    }

    /**
     * inserts a new registration record in the cloud using
     * renvivex local setting record
     *
     * @throws IOException
     */
    public RenvivexUser insertNewRegistrationToCloud() throws IOException {
        // Without a settings row there is nothing to register, so no request is made and null is
        // returned.
        if(Database.getInstance(mContext).getSetting() != null) {
            RenvivexUser regRecord = MyTools.settingToRegRecord(Database.getInstance(mContext).getSetting());
            regRecord.setRemainingNotifications(PersistentStorage.retrieveRemainingBalance(mContext));

            return this.mRegService.insert(regRecord).execute();
        }

        return null;
    }

    /**
     * inserts the given registration record in the cloud
     * as an unlimited family member
     *
     * @throws IOException
     */
    public RenvivexUser insertNewFamilyRegistrationToCloud(RenvivexUser regRecord) throws IOException {
        if (regRecord != null) {
            // Family registrations get lat 11 and the unlimited flag, overwriting whatever the
            // passed record held, and the balance is taken from local storage rather than from the
            // record.
            regRecord.setLat(11L);
            regRecord.setUnlimitedMember(true);
            regRecord.setRemainingNotifications(PersistentStorage.retrieveRemainingBalance(mContext));

            return this.mRegService.insert(regRecord).execute();
        }

        return null;

    }

    public RenvivexUser updateRegistrationToCloud() throws IOException {
        Setting setting = Database.getInstance(mContext).getSetting();
        if (setting != null) {
            RenvivexUser regRecord = MyTools.settingToRegRecord(setting);
            regRecord.setRemainingNotifications(PersistentStorage.retrieveRemainingBalance(mContext));

            // HEAD sets lat to 23 and MEMBER sets it to 11; any other family type keeps the value
            // that settingToRegRecord produced.
            if (VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyType() == VoiceSettingsSharedPrefs.FamilyMember.HEAD) {
                regRecord.setLat(23L);
            } else if (VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyType() == VoiceSettingsSharedPrefs.FamilyMember.MEMBER) {
                regRecord.setLat(11L);
            }

            return mRegService.update(regRecord).execute();
        } else {
            Timber.e("updateRegistrationToCloud: Setting is null!");
        }
        return null;
    }

    public RenvivexUser updatePurchaseTokenToCloud(String purchaseToken) throws IOException {
        Setting setting = Database.getInstance(mContext).getSetting();
        if (setting != null) {
            RenvivexUser regRecord = MyTools.settingToRegRecord(setting);
            // Builds the same record as updateRegistrationToCloud plus the purchase token, and the
            // lat rules below are identical.
            regRecord.setPurchaseToken(purchaseToken);
            regRecord.setRemainingNotifications(PersistentStorage.retrieveRemainingBalance(mContext));

            if (VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyType() == VoiceSettingsSharedPrefs.FamilyMember.HEAD) {
                regRecord.setLat(23L);
            } else if (VoiceSettingsSharedPrefs.getInstance(mContext).loadFamilyType() == VoiceSettingsSharedPrefs.FamilyMember.MEMBER) {
                regRecord.setLat(11L);
            }

            return this.mRegService.update(regRecord).execute();
        } else {
            Timber.e("updateRegistrationToCloud: Setting is null!");
        }
        return null;
    }

    public RenvivexUser pullRegistrationFromCloud(String accountName) throws IOException {
        // Returns the cloud record without writing anything to local settings.
        return this.mRegService.getUser(accountName).execute();
    }

    public static void close(){
        // Clears the shared client so the next getInstance call builds a new one.
        mInstance = null;
    }

    public void updateRemainingBalance(int balance) throws IOException {
        // Unlike the other pushes, the balance comes from the argument instead of
        // PersistentStorage, and lat is left as settingToRegRecord set it.
        RenvivexUser regRecord = MyTools.settingToRegRecord(Database.getInstance(mContext).getSetting());
        regRecord.setRemainingNotifications(balance);
        this.mRegService.update(regRecord).execute();
    }

}
