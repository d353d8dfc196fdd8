/*
 * Syncs locally stored notifications with a backend notification endpoint, or lists a user's cloud
 * notifications. To upload or delete, it reads the notification's row from the local database,
 * converts it to the cloud model, tags it with the stored account name and sends it. Each of the
 * three sync methods first checks for an internet connection; when offline it does nothing, or
 * returns false or null. getInstance stores the context in a static field that all methods use,
 * and keeps one shared client that is rebuilt whenever a request initializer is passed.
 */
package bralelix.renvivex.networkRequests;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.List;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.model.Notification;

import timber.log.Timber;

public class NotificationApi {
    private final String TAG = getClass().getSimpleName();
    private final bralelix.renvivex.backend2.v2.notificationApi.NotificationApi mNotificationService;
    private static NotificationApi mInstance;
    /**
     * Overwritten by each getInstance call, so the instance uses the most recently passed context
     * for database and connectivity checks.
     */
    private static Context mContext;

    /**
     * Builds a client with no request initializer, used when getInstance is first called without
     * credentials.
     */
    private NotificationApi(){

        bralelix.renvivex.backend2.v2.notificationApi.NotificationApi.Builder builder = new bralelix.renvivex.backend2.v2.notificationApi.NotificationApi.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                null)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"));

        mNotificationService = builder.build();
    }

    /**
     * There are three cases: a non-null initializer always rebuilds the shared client, null reuses
     * an existing one, and null with no instance builds an unauthenticated client.
     */
    public synchronized static NotificationApi getInstance(Context context, @Nullable HttpRequestInitializer requestInitializer) {
        mContext = context;

        if(requestInitializer != null){
            mInstance = null;
            mInstance = new NotificationApi(requestInitializer);
            return mInstance;
        } else if(mInstance != null) {
            return mInstance;
        } else {
            mInstance = new NotificationApi();
            return mInstance;
        }
    }

    private NotificationApi(HttpRequestInitializer requestInitializer){

        bralelix.renvivex.backend2.v2.notificationApi.NotificationApi.Builder builder = new bralelix.renvivex.backend2.v2.notificationApi.NotificationApi.Builder(
                AndroidHttp.newCompatibleTransport(),
                new AndroidJsonFactory(),
                requestInitializer)
                .setRootUrl(Constants.backendUrl("https://backend.example/_ah/api/"));

        mNotificationService = builder.build();

    }


    /**
     * inserts notification into cloud.
     *
     * @param notification the local notification to upload
     * @throws IOException
     */
    public void persistToCloud(Notification notification) throws IOException {
        //first check for internet access
        if(ConnectivityHelper.hasActiveInternetConnection(mContext)){
            //convert to cloud notification object and insert
            Cursor cursor = Database.getInstance(mContext).fetchNotificationById(notification.getId());
            // Moves to the row fetched by the local id, since the conversion below reads its
            // columns from the current position.
            cursor.moveToFirst();

            bralelix.renvivex.backend2.v2.notificationApi.model.Notification cloudNotification = Notification.cursorToCloudNotification(cursor);

            //link the notification to the registered account
            cloudNotification.setUser(Database.getInstance(mContext).getSetting().getAccountName());

            this.mNotificationService.update(cloudNotification).execute();
            cursor.close();
        }
    }

    /**
     * Deletes notification from the cloud.
     *
     * @param notification the local notification to remove
     * @throws IOException
     */
    public boolean removeFromCloud(Notification notification) throws IOException {
        //first check for internet access
        if (ConnectivityHelper.hasActiveInternetConnection(mContext)){
            // remove notification from cloud based on its local id
            Cursor cursor = Database.getInstance(mContext).fetchNotificationById(notification.getId());

            // An absent or empty cursor means the notification has no local row, so nothing is
            // sent and false is returned.
            if(cursor != null && cursor.getCount() != 0){
                cursor.moveToFirst();

                bralelix.renvivex.backend2.v2.notificationApi.model.Notification cloudNotification = Notification.cursorToCloudNotification(cursor);
                // The cursor is closed right after conversion and before the network call, so it
                // is released even if the removal throws.
                cursor.close();

                //link the notification to the registered account
                cloudNotification.setUser(Database.getInstance(mContext).getSetting().getAccountName());

                // The removal is keyed only by the local id carried in the converted notification.
                mNotificationService.remove(cloudNotification.getLocalId()).execute();
                return true;
            } else {
                Timber.e("removeFromCloud: Notification doesn't exist!");
                if (cursor != null) cursor.close();
                return false;
            }

        }
        // Reached when offline, so a false return covers both a missing row and no connection.
        return false;
    }

    /**
     * returns a list of notifications associated with a particular users accountName
     *
     * @param accountName the user's account name
     * @return the notifications, or null without internet access
     * @throws IOException
     */
    public List<bralelix.renvivex.backend2.v2.notificationApi.model.Notification> getNotificationsByUser(String accountName) throws IOException {
        // The endpoint is queried by account name only when online; otherwise null tells the
        // caller there was no connection.
        if(ConnectivityHelper.hasActiveInternetConnection(mContext)) {
            return mNotificationService.findNotificationsByAccountName(accountName).execute().getItems();
        } else {
            return null;
        }
    }
}
