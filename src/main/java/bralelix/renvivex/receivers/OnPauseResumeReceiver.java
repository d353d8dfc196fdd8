package bralelix.renvivex.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.renvivex.bralelix.R;

import bralelix.renvivex.MainService;

import timber.log.Timber;

public class OnPauseResumeReceiver extends BroadcastReceiver {

    private static final String TAG = "OnPauseResumeReceiver" ;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The pause value comes from a string resource, while resume is matched against the
        // literal "Resume"; any other value does nothing.
        if(intent.getStringExtra("Status").contentEquals(context.getString(R.string.PauseAction))){
            String stat;
            Timber.d("Paused");
            stat = context.getString(R.string.PauseState);
            MainService.setPaused(true);
            String state = stat;
            Notification notification = OnQuickBroadcast.createNotification(state, context);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both branches post under id 24, so each change replaces the existing notification
            // instead of adding a second one.
            mNotificationManager.notify(24, notification);
        } else if(intent.getStringExtra("Status").contentEquals("Resume")){
            Timber.d("Resume");
            String stat = context.getString(R.string.RunState);
            MainService.setPaused(false);
            String state = stat;
            Notification notification = OnQuickBroadcast.createNotification(state, context);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(24, notification);
        }

    }
}
