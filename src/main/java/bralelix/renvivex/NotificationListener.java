/*
 * Receives each posted status-bar notification and turns it into in-app broadcasts.
 * onNotificationPosted copies the package, title and text into a NotificationParams through
 * unpackNotification. While MainService is listening, it sends a local "renvivex.new.notification"
 * intent and uses the static queue to skip repeats. It then runs a separate calls or messages path
 * for the package named by R.string.whatsapp_package; for any other package it looks up Database
 * rows under keys built by the static getPkg helpers and calls MyTools.broadcastMsg when the
 * matching row is enabled. onBind and onListenerDisconnected keep a static binding flag, and the
 * listener tries to reconnect when access is still granted.
 */
package bralelix.renvivex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.text.format.Time;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.renvivex.bralelix.R;

import org.eclipse.jetty.util.ArrayQueue;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Notification;

import timber.log.Timber;

public class NotificationListener extends NotificationListenerService {

    /**
     * Static, so it can be read without a service instance; it is set in onBind, cleared in
     * onListenerDisconnected, and false until the first bind.
     */
    public static boolean isBindedToNotificationListener;
    private static final String TAG = "NotificationListener";
    /**
     * Most recent params with the newest at index 0; shared by every instance and replaced by a
     * capacity-3 queue in each onCreate.
     */
    private static ArrayQueue<NotificationParams> packageNameQueue;
    // Age in milliseconds after which a notification is considered old
    public static final int THREE_SECONDS = 3000;
    /**
     * Params last handled by the whatsapp_package path, stored after the calls or messages suffix
     * is added; all its fields start null, so the first real notification never equals it.
     */
    private NotificationParams lastNotificationParams;



    /*
    The following are accessors and mutators for the internal queue of notification params
     */

    public static ArrayQueue<NotificationParams> getPackageNameQueue() {
        // Creates a capacity-5 queue only when none exists yet; onCreate replaces it with capacity
        // 3, so the capacity seen depends on whether the service was created first.
        if (packageNameQueue != null) {
            return packageNameQueue;
        }
        packageNameQueue = new ArrayQueue<>(5);
        return packageNameQueue;
    }

    public static class NotificationParams {
        private String mPackageName;
        private String mTitle;
        private String mText;

        public String getPackageName() {
            return mPackageName;
        }

        public void setPackageName(String packageName) {
            mPackageName = packageName;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getText() {
            return mText;
        }

        public void setText(String text) {
            mText = text;
        }

        @Override
        public boolean equals(Object other) {
            // A field counts as equal when both sides hold the same text or both are null, so
            // params without a title or text still match in contains() and in the repeat check.
            NotificationParams otherNotificationParams = (NotificationParams)other;
            // Get the values to compare
            boolean isSamePkgName = TextUtils.equals(otherNotificationParams.getPackageName(), mPackageName);
            boolean isSameTitle = TextUtils.equals(otherNotificationParams.getTitle(), mTitle);
            boolean isSameText = TextUtils.equals(otherNotificationParams.getText(), mText);
            return isSamePkgName && isSameTitle && isSameText;
        }

        @Override
        public String toString() {
            return String.format("Pkg = %s, Title = %s, Text = %s", mPackageName, mTitle, mText);
        }
    }

    /*
    End accessors and mutators
     */



    private Context _context;

    @Override
    public void onCreate() {
        Timber.d("Service created");
        super.onCreate();

        packageNameQueue = new ArrayQueue<>(3);
        _context = getApplicationContext();
        lastNotificationParams = new NotificationParams();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // isEnabled stays null until MainService sets it up, so notifications posted before that
        // are dropped.
        if (MainService.isEnabled == null) return;
        // Processing continues if MainService is listening or its state is enabled; the
        // notification is dropped only when both fail.
        if (!MainService.isListening() && MainService.isEnabled.getState() != EnableObservable.SONOFYSTATE.enabled) {
            return;
        }
        NotificationParams currentNotificationParams = new NotificationParams();
        unpackNotification(sbn, currentNotificationParams);






        // Listening mode reports every package except those whose name contains whatsapp_package
        // or sonos_package_name; the rule-based handling below runs afterwards in both cases.
        if (MainService.isListening() && !currentNotificationParams.getPackageName().contains(getApplicationContext().getString(R.string.whatsapp_package)) &&
                !currentNotificationParams.getPackageName().contains(getString(R.string.sonos_package_name))) {
            final Intent newNotificationBroadcast = new Intent("renvivex.new.notification");

            newNotificationBroadcast.putExtra("co.renvivex.pkgname", currentNotificationParams.getPackageName());
            // Null or empty title and text are left out of the intent, so receivers must cope with
            // missing extras.
            if (!MyTools.isNullOrEmpty(currentNotificationParams.getTitle())) {
                newNotificationBroadcast.putExtra("co.renvivex.title", currentNotificationParams.getTitle());
            }
            if (!MyTools.isNullOrEmpty(currentNotificationParams.getText())) {
                newNotificationBroadcast.putExtra("co.renvivex.text", currentNotificationParams.getText());
            }

            // if the queue doesn't already hold these params and they aren't from this app, then add them
            if (!packageNameQueue.contains(currentNotificationParams) && !currentNotificationParams.getPackageName().contains(getApplicationContext().getPackageName())) {
                // Keeps the queue bounded: when it is full, the entry at the last index is dropped
                // before the new one goes in at index 0, so A,B,C (A newest) plus D becomes D,A,B.
                if (packageNameQueue.size() == packageNameQueue.getCapacity()) {
                    packageNameQueue.remove(packageNameQueue.getCapacity() - 1);// remove tail
                }
                packageNameQueue.add(0, currentNotificationParams);
                // Sent only together with the queue insert, so a notification equal to one of the
                // last queued entries is not broadcast again; LocalBroadcastManager delivers only
                // within this process.
                LocalBroadcastManager.getInstance(_context).sendBroadcast(newNotificationBroadcast);
            }
        }


        // Every notification from this package is handled here and never reaches the else-if chain
        // below, even when neither the call case nor the message case applies.
        if (currentNotificationParams.getPackageName() != null && currentNotificationParams.getPackageName().contains(_context.getString(R.string.whatsapp_package))){
            if (currentNotificationParams.getTitle() != null && currentNotificationParams.getTitle().contains(getString(R.string.whatsapp_title))){
                return;
            }
            //Ignore whole notification if it's more than three seconds old
            if (notificationIsOld(sbn)) return;




            // An incoming call is detected by its text containing whatsapp_incoming_call; the key
            // becomes pkg:<calls string> and needs an enabled Database row.
            if (currentNotificationParams.getText() != null && currentNotificationParams.getText().contains(getString(R.string.whatsapp_incoming_call))){

                currentNotificationParams.setPackageName(currentNotificationParams.getPackageName() + ":" + getApplicationContext().getString(R.string.calls));
                final Notification currentNotification = Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(currentNotificationParams.getPackageName());
                if (currentNotification == null || !currentNotification.getStatus()) {
                    Timber.e("onNotificationPosted: whatsapp call notification null or disabled "+currentNotification);
                    return;
                }


                String title = currentNotificationParams.getTitle();
                // Only the title is broadcast for calls; a notification equal to the last handled
                // one (same suffixed package, title and text) is not broadcast again.
                if (!currentNotificationParams.equals(lastNotificationParams)) {
                    MyTools.broadcastMsg(currentNotificationParams.getPackageName(), title, getApplicationContext());
                }


                // Updated even when nothing was sent, so the next comparison is against this
                // notification.
                lastNotificationParams = currentNotificationParams;

            } else if (notificationShouldNotBeIgnored(currentNotificationParams.getText(), R.string.whatsapp_dup_messages_to_ignore) &&
                    notificationShouldNotBeIgnored(currentNotificationParams.getTitle(), R.string.whatsapp_missed_calls_to_ignore)) {


                // Reached only when text and title are both non-null, the text lacks
                // whatsapp_dup_messages_to_ignore and the title lacks
                // whatsapp_missed_calls_to_ignore.
                currentNotificationParams.setPackageName(currentNotificationParams.getPackageName() + ":" + getApplicationContext().getString(R.string.messages));
                final Notification currentNotification = Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(currentNotificationParams.getPackageName());
                if (currentNotification == null || !currentNotification.getStatus()) {
                    Timber.e("onNotificationPosted: whatsapp msg notifications null or disabled " + currentNotification);
                    return;
                }

                // Keeps the part before the first "(", so "Team (3 messages)" becomes "Team " with
                // its trailing space; a title without "(" stays whole.
                String title = currentNotificationParams.getTitle().split("\\(")[0];
                String text = currentNotificationParams.getText();

                // Make sure that we're not receiving an exact duplicate from android OS
                if (!currentNotificationParams.equals(lastNotificationParams)) {
                    MyTools.broadcastMsg(currentNotificationParams.getPackageName(), title, text, getApplicationContext());
                }

                lastNotificationParams = currentNotificationParams;

            }
        } else if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgNameAndTitleAndTextName(currentNotificationParams)) != null ) {
            // Keys go from most specific to least: pkg:title:text, pkg:title: , pkg: :text, pkg:
            // : , then pkg. The first key that has a row decides. If that row is disabled,
            // nothing is sent and the broader keys are not tried.
            if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgNameAndTitleAndTextName(currentNotificationParams)).getStatus()) {
                // Passes the matched key, not the bare package name, to broadcastMsg, with an
                // empty title.
                MyTools.broadcastMsg(getPkgNameAndTitleAndTextName(currentNotificationParams), "", getApplicationContext());
            }
        } else if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgNameAndTitleName(currentNotificationParams)) != null ) {
            if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgNameAndTitleName(currentNotificationParams)).getStatus()) {
                MyTools.broadcastMsg(getPkgNameAndTitleName(currentNotificationParams), "", getApplicationContext());
            }
        } else if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgNameAndTextName(currentNotificationParams)) != null ){
            if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgNameAndTextName(currentNotificationParams)).getStatus()){
                MyTools.broadcastMsg(getPkgNameAndTextName(currentNotificationParams), "", getApplicationContext());
            }
        } else if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgNameName(currentNotificationParams)) != null) {
            if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgNameName(currentNotificationParams)).getStatus()) {
                MyTools.broadcastMsg(getPkgNameName(currentNotificationParams), "", getApplicationContext());
            }
        } else if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgName(currentNotificationParams)) != null){
            // The bare-package fallback also skips packages for which
            // MyTools.isPackageOneOfDefaults returns true.
            if (Database.getInstance(getApplicationContext()).fetchNotificationByPkgName(getPkgName(currentNotificationParams)).getStatus() && !MyTools.isPackageOneOfDefaults(getPkgName(currentNotificationParams), getApplicationContext())){
                MyTools.broadcastMsg(getPkgName(currentNotificationParams), "", getApplicationContext());
            }
        }
    }

    private boolean notificationShouldNotBeIgnored(String text, int ignoredTextRes) {
        // A null value counts as ignored, so a notification with no text or no title never takes
        // the messages path.
        return text != null && !text.contains(getString(ignoredTextRes));
    }

    private boolean notificationIsOld(final StatusBarNotification sbn) {
        final Time notificationTime = new Time();
        notificationTime.set(sbn.getNotification().when);
        final Time now = new Time();
        now.setToNow();
        // Moves now back by 3000 ms: with now at 10,000 the cutoff is 7,000, so a when of 6,500 is
        // old and 7,500 is not.
        now.set(now.toMillis(true) - THREE_SECONDS);
        return notificationTime.before(now);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }


    /**
     * Always yields pkg followed by ": : ", the same key the other builders fall back to when
     * their part is missing.
     */
    public static String getPkgNameName(final NotificationParams currentNotificationParams) {
        return currentNotificationParams.getPackageName() + ": : ";
    }

    public static String getPkgName(final NotificationParams currentNotificationParams) {
        return currentNotificationParams.getPackageName();
    }

    /**
     * With title "Hi" this gives "pkg:Hi: "; without a title it gives "pkg: : ".
     */
    public static String getPkgNameAndTitleName(final NotificationParams currentNotificationParams) {
        if (!MyTools.isNullOrEmpty(currentNotificationParams.getTitle())) {
            return currentNotificationParams.getPackageName() + ":" + currentNotificationParams.getTitle() + ": ";
        } else return currentNotificationParams.getPackageName() + ": : ";
    }

    /**
     * With text "Yo" this gives "pkg: :Yo"; without text it gives "pkg: : ".
     */
    public static String getPkgNameAndTextName(final NotificationParams currentNotificationParams) {
        if (!MyTools.isNullOrEmpty(currentNotificationParams.getText())) {
            return currentNotificationParams.getPackageName() + ": :" + currentNotificationParams.getText();
        } else return currentNotificationParams.getPackageName() + ": : ";
    }

    /**
     * Needs both parts, so title "Hi" and text "Yo" give "pkg:Hi:Yo"; if either is missing the
     * result is "pkg: : ", which is looked up first and so can match before "pkg: :Yo" is tried.
     */
    public static String getPkgNameAndTitleAndTextName(final NotificationParams currentNotificationParams) {
        if (!MyTools.isNullOrEmpty(currentNotificationParams.getTitle()) && !MyTools.isNullOrEmpty(currentNotificationParams.getText())) {
            return currentNotificationParams.getPackageName() + ":" + currentNotificationParams.getTitle() + ":" + currentNotificationParams.getText();
        } else return currentNotificationParams.getPackageName() + ": : ";
    }


    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        Timber.e("Got binded to");
        // super.onBind returns the binder through which the system delivers notifications to this
        // listener.
        isBindedToNotificationListener = true;

        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListenerDisconnected() {
        isBindedToNotificationListener = false;
        Timber.e("onUnbind: Notification Listener no longer bound");
        // A reconnect is attempted only while Notification.haveNotificationAccess reports access,
        // since rebinding cannot succeed without it.
        if (Notification.haveNotificationAccess(getApplicationContext())) {
            tryReconnectService(getApplicationContext());
        }
    }

    public static void tryReconnectService(Context context) {
        toggleNotificationListenerService(context);
        // requestRebind exists only from API 24 (N); on older devices the component toggle is the
        // only reconnect step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationListenerService.requestRebind(new ComponentName(context, NotificationListener.class));
        }
    }


    /**
     * Toggle the service component off and on
     */
    public static void toggleNotificationListenerService(Context context) {
        PackageManager pm = context.getPackageManager();

        // Disabling before enabling leaves the component enabled, and DONT_KILL_APP keeps the app
        // process running across both changes.
        pm.setComponentEnabledSetting(
                new ComponentName(context, NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(
                new ComponentName(context, NotificationListener.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }


    /**
     * Get the contents of the {@code sbn} param and store the values in {@code currentNotificationParams}
     * @param sbn This value should not be null
     * @param currentNotificationParams Params to copy values from sbn into. Values will be overwritten if any exist already
     */
    private void unpackNotification(StatusBarNotification sbn, NotificationParams currentNotificationParams) {
        // Title and text stay null when the extras lack them; the key builders treat null like
        // empty.
        currentNotificationParams.setPackageName(sbn.getPackageName());
        Bundle extras = sbn.getNotification().extras;

        // The title extra may be missing
        if (extras.getCharSequence("android.title") != null) {
            // "android.title" and "android.text" are the values of Notification.EXTRA_TITLE and
            // EXTRA_TEXT; toString drops any styling spans.
            currentNotificationParams.setTitle(extras.getCharSequence("android.title").toString());
        }

        // The text extra may be missing
        if (extras.getCharSequence("android.text") != null) {
            currentNotificationParams.setText(extras.getCharSequence("android.text").toString());
        }
    }
}
