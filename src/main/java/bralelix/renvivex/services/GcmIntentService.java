package bralelix.renvivex.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.logging.Level;
import java.util.logging.Logger;

import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainActivity;
import bralelix.renvivex.networkRequests.ToneManager;

import timber.log.Timber;

public class GcmIntentService extends IntentService {
    //region Constant Variables
    private static final String TAG = "GcmIntentService";
    public static final String NOTIFICATION = "Notification";
    public static final String TYPE_EXTRA = "type";
    public static final String MESSAGE_EXTRA = "message";
    public static final String SYNC = "Sync";
    //endregion

    //region Constructors (Public)

    /**
     * This constructor is not meant to be used directly by the app.
     * Instead, creating an Intent for this service and calling {@link
     * android.content.ContextWrapper#startService(Intent)} will ensure the service is run when
     * necessary.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    //endregion

    //region Methods (Protected)
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm =
                GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Logger
                        .getLogger("GCM_RECEIVED")
                        .log(Level.INFO, extras.toString());

                String type = extras.getString(TYPE_EXTRA);
                String message = extras.getString(MESSAGE_EXTRA);

                if (SYNC.equals(type)) {
                    Timber.d("Received sync message");
                    ToneManager.syncTones(getApplicationContext()).subscribe();
                } else if (NOTIFICATION.equals(type)) {
                    Timber.d("Received notification");
                    MyTools.sendNotification(message, getApplicationContext());
                }
            }
        }
    }

    /**
     * Show a short toast message on the main thread
     */
    protected void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                MyTools.displayShortToastMessage(
                        getApplicationContext(), message);
            }
        });
    }
    //endregion

    //region Methods (Public)
    public void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    //endregion
}
