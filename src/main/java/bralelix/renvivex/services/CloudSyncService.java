/*
 * Handles scheduled GCM network tasks and pushes the stored registration to the backend when the
 * task tag is the settings-sync tag. Any other tag, or no stored setting, ends as success without
 * work. An IOException during the upload asks the scheduler to run the task again later.
 */
package bralelix.renvivex.services;

import android.content.Context;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.io.IOException;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.RegistrationApi;

import timber.log.Timber;

public class CloudSyncService extends GcmTaskService {

    //region Static Fields
    private static final String TAG = "CloudSyncService";
    //endregion

    //region Methods (Public)
    @Override
    public int onRunTask(TaskParams taskParams) {
        Setting registrationSetting =
                Database.getInstance(getApplicationContext()).getSetting();
        // With no stored setting there is nothing to upload, and returning success stops retries.
        if (registrationSetting == null) return GcmNetworkManager.RESULT_SUCCESS;
        if (taskParams.getTag().contentEquals(Constants.SyncSetting)) {
            Timber.d("Syncing settings");
            return syncSettingsToCloud(getApplicationContext());
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    private int syncSettingsToCloud(Context context) {
        try {
            // The credential is fetched synchronously, and the upload runs on the worker thread
            // that onRunTask is called on.
            RegistrationApi
                    .getInstance(context,
                            AuthManager.getInstance(getApplicationContext())
                                    .getCredentialSynchronous())
                    .updateRegistrationToCloud();
        } catch (IOException e) {
            e.printStackTrace();
            // RESULT_RESCHEDULE makes GcmNetworkManager retry the task later under its backoff
            // policy.
            return GcmNetworkManager.RESULT_RESCHEDULE;
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }
    //endregion

}
