/*
 * Builds, without posting, a persistent notification whose text is the caller's message and which
 * offers two actions: opening the speaker list in the widget activity, and sending a typed quick
 * broadcast. The broadcast action targets the app's message service and carries fixed package,
 * name and type extras. The text the user types is added to the service intent by the system under
 * the remote-input key "quick_reply". Tapping the notification body opens the same speaker list as
 * the first action. The caller must post the returned object or use it for a foreground service.
 */
package bralelix.renvivex.receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import co.renvivex.bralelix.R;

import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.MyApplication;
import bralelix.renvivex.Views.BroadcastOption;
import bralelix.renvivex.services.BroadcastMsgIntentService;
import bralelix.renvivex.widget.WidgetActivity;

public class OnQuickBroadcast {


    //region Static Variables
    private static final String TAG = "OnQuickBroadcast";
    //endregion

    //region Methods
    public static Notification createNotification(CharSequence message, Context context) {
        // Initialize Notification Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                MyApplication.CHANNEL_ID);

        // Initialize Intent
        Intent speakersListIntent = new Intent(context, WidgetActivity.class);
        // The list option is sent as the intent action, so the widget activity can pick its screen
        // from getAction().
        speakersListIntent.setAction(String.valueOf(BroadcastOption.LIST));
        // Request code 0 with no flags means an existing matching PendingIntent is reused with its
        // old extras.
        PendingIntent speakersPendingIntent =
                PendingIntent.getActivity(context, 0, speakersListIntent, 0);
        String showSpeakers = context.getString(R.string.showSpeakers);
        NotificationCompat.Action speakerListAction = new NotificationCompat.Action(
                R.drawable.ic_list_black_24dp,
                showSpeakers,
                speakersPendingIntent);

        // Initialize Quick Broadcast action
        Intent broadcastIntent = new Intent("sonos.notify.worthy.notification");
        // These extras are fixed at build time; only the typed reply text differs from one send to
        // the next.
        broadcastIntent.putExtra("pkgName",
                bralelix.renvivex.model.Notification.getPANotificationPkgName());
        broadcastIntent.putExtra("name", Constants.QUICK_ACTION);
        broadcastIntent.putExtra("type", Constants.GENERAL_TYPE);
        // The explicit component sends the intent to this app's service even though it also names
        // an action string.
        broadcastIntent.setComponent(new ComponentName(
                context.getPackageName(),
                BroadcastMsgIntentService.class.getName()
        ));
        // FLAG_UPDATE_CURRENT with the fixed request code 33 makes a rebuilt notification
        // overwrite the extras of any earlier PendingIntent it shares.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                33, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The receiving service must read the typed text with this same key, and free-form input
        // lets the user type any text.
        RemoteInput remoteInput = new RemoteInput.Builder("quick_reply")
                .setAllowFreeFormInput(true)
                .build();
        NotificationCompat.Action broadcastAction = new NotificationCompat.Action
                .Builder(R.drawable.ic_action_volume_on, context
                .getString(R.string.BroadcastAction), pendingIntent).addRemoteInput(remoteInput)
                .build();


        // Build Notification
        builder.setSmallIcon(R.drawable.new_notification_icon);
        builder.setColor(context.getResources().getColor(R.color.colorPrimary));
        builder.setTicker(message);

        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(context.getResources().getString(quanoren.co.lamelibrary.R.string.app_name));
        builder.setContentText(message);
        builder.addAction(speakerListAction);

        // Null vibration and sound keep this max-priority notification quiet where builder
        // settings apply; on Android 8 and later the channel's own settings decide instead.
        builder.setVibrate(null);
        builder.setSound(null);
        builder.addAction(broadcastAction);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setContentIntent(speakersPendingIntent);
        // Ongoing means the user cannot swipe the notification away; it stays until the app
        // cancels it or replaces it.
        builder.setOngoing(true);

        // Return Notification
        return builder.build();
    }
    //endregion
}
