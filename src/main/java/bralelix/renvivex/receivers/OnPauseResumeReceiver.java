/*
 * Handles pause and resume requests by reading the "Status" extra, setting MainService's paused
 * flag, and posting a notification with the matching state text under the foreground notification
 * ID, so it replaces the one already shown.
 */
package bralelix.renvivex.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.renvivex.bralelix.R;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.MainService;

import timber.log.Timber;

public class OnPauseResumeReceiver extends BroadcastReceiver {

    private static final String TAG = "OnPauseResumeReceiver" ;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Pause is matched against a string resource, but resume against the literal "Resume"; any
        // other value does nothing.
        if(intent.getStringExtra("Status").contentEquals(context.getString(R.string.PauseAction))){
            Timber.d("Paused");
            String state = context.getString(R.string.PauseState);
            MainService.setPaused(true);
            Notification notification = OnQuickBroadcast.createNotification(state, context);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing the same ID updates the existing foreground notification in place instead of
            // adding a second one.
            mNotificationManager.notify(Constants.FOREGROUND_NOTIFICATION_ID, notification);
        } else if(intent.getStringExtra("Status").contentEquals("Resume")){
            Timber.d("Resume");
            String state = context.getString(R.string.RunState);
            MainService.setPaused(false);
            Notification notification = OnQuickBroadcast.createNotification(state, context);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(Constants.FOREGROUND_NOTIFICATION_ID, notification);
        }

    }
}
