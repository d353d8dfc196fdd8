/*
 * Drives a home-screen widget whose footer shows and toggles the state read from
 * MainService.isEnabled, and whose two image buttons open MainActivity with a list or TTS action.
 * onUpdate rebuilds every given widget and, while the state is searching, starts a once-per-second
 * task on a shared single-thread scheduler that flips the footer colour on all widgets of this
 * provider. The task handle is static, so the next onUpdate can cancel it. Footer taps come back
 * to this provider as a TOGGLE_ACTION broadcast, which onReceive turns into starting the service,
 * a local toggle broadcast, or opening MainActivity. Adding the first widget and removing the last
 * one log analytics events.
 */
package bralelix.renvivex.receivers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;

import co.renvivex.bralelix.R;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainActivity;
import bralelix.renvivex.MainService;
import bralelix.renvivex.MyApplication;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.Views.BroadcastOption;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Setting;

import timber.log.Timber;

/**
 * Implementation of App Widget functionality.
 */
public class NoticeAppWidgetProvider extends AppWidgetProvider {

    public static final String TOGGLE_ACTION = "ToggleNotice";
    public static final int TIMEOUT = 10;
    public static final int PERIOD = 1;
    public static final String WIDGET_TOGGLE_STATUS = "Status";
    private static final String TAG = "Widget";
    /**
     * Static because the system creates a new provider object for each broadcast, so instance
     * fields would not carry the scheduler or the running task from one onUpdate to the next.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);
    /**
     * Handle of the running searching animation; null or done when no animation runs.
     */
    private static ScheduledFuture<?> searchingHandle = null;
    /**
     * Flips on every animation tick; when true, the next tick paints the disable colour.
     */
    public static boolean isOnEnabledColor = true;

    public NoticeAppWidgetProvider() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Timber.d("onUpdate: ");
        // Stops any running animation before redrawing, so a state other than searching ends up
        // with a still footer.
        if (searchingHandle != null && !searchingHandle.isDone()) {
            searchingHandle.cancel(true);
        }
        for (int appWidgetId : appWidgetIds) {

            Intent operatorListIntent = new Intent(context, MainActivity.class);
            operatorListIntent.setAction(BroadcastOption.LIST.toString());
            // Both activity PendingIntents use request code 0 and no flags, but their intents
            // differ by action, so the system keeps them as two separate PendingIntents.
            PendingIntent pendingOperatorListIntent = PendingIntent.getActivity(context, 0, operatorListIntent, 0);

            Intent ttsIntent = new Intent(context, MainActivity.class);
            ttsIntent.setAction(BroadcastOption.TTS.toString());
            PendingIntent pendingttsIntent = PendingIntent.getActivity(context,0,ttsIntent,0);

            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget);
            // Hides the loading text and shows the body on every full update.
            views.setViewVisibility(R.id.loading_text, View.GONE);
            views.setViewVisibility(R.id.widget_body, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.imv_speaker_list, pendingOperatorListIntent);
            views.setOnClickPendingIntent(R.id.imv_tts,pendingttsIntent);
            views.setOnClickPendingIntent(R.id.imv_footer, getPendingSelfIntent(context, TOGGLE_ACTION));

            // A null isEnabled is drawn the same as disabled.
            if (MainService.isEnabled != null) {
                if (MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.searching) {
                    if (searchingHandle != null && !searchingHandle.isDone()) {
                        searchingHandle.cancel(true);
                        searchingHandle = null;
                    }

                    // Initial delay 0, so the first tick runs at once and then every PERIOD
                    // seconds until a later onUpdate cancels it.
                    searchingHandle = scheduler.scheduleAtFixedRate(getSearchingAnimationRunnable(context), 0, PERIOD, TimeUnit.SECONDS);
                    views.setInt(R.id.imv_footer, "setBackgroundColor", context.getResources()
                            .getColor(R.color.enable));
                    views.setTextViewText(R.id.imv_footer, context.getString(R.string.Searching));
                } else {
                    // Enabled gets the enable colour and text; any other state that is not
                    // searching gets the disable colour and text.
                    views.setInt(R.id.imv_footer, "setBackgroundColor", MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled ? context.getResources()
                            .getColor(R.color.enable) : context.getResources()
                            .getColor(R.color.disable));
                    views.setTextViewText(R.id.imv_footer, MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled ? context.getString(R.string.Enabled) : context.getString(R.string.Disabled));
                }
            } else {
                views.setInt(R.id.imv_footer, "setBackgroundColor", context.getResources()
                        .getColor(R.color.disable));
                views.setTextViewText(R.id.imv_footer, context.getString(R.string.Disabled));
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Size changes are ignored; the widget keeps the layout set in onUpdate.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TOGGLE_ACTION.equals(intent.getAction())) {
            Timber.d("onReceive: Toggle clicked");
            // Three cases. Service not running, on the home Wi-Fi and with a balance above 0: save
            // enabled and start the service. Service running with a known state and a balance
            // above 0: ask it to flip, so enabled sends "disabled" and any other state sends
            // "enabled". Anything else opens the app.
            if (!MyApplication.isMainServiceRunning() && isOnHomeNetwork(context) && PersistentStorage.retrieveRemainingBalance(context) > 0) {
                Setting setting = Database.getInstance(context).getSetting();
                setting.setEnabled(true);
                Database.getInstance(context).updateSetting(setting);
                // The setting is saved before the service starts, so the service can read enabled
                // when it comes up.
                sendToggleBroadcastAsync(context);
            } else if (MyApplication.isMainServiceRunning() && MainService.isEnabled != null && PersistentStorage.retrieveRemainingBalance(context) > 0) {
                Intent i = new Intent(TOGGLE_ACTION);
                if (MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled) {
                    i.putExtra(WIDGET_TOGGLE_STATUS, EnableObservable.SONOFYSTATE.disabled.toString());
                } else {
                    i.putExtra(WIDGET_TOGGLE_STATUS, EnableObservable.SONOFYSTATE.enabled.toString());
                }
                // Sent through LocalBroadcastManager, so only receivers registered in this
                // process, such as the running service, get the toggle.
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            } else {
                MainActivity.startMainActivity(context);
            }
        }
        // Called for every intent, the toggle included, so the standard widget broadcasts still
        // reach onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

    /**
     * True only when connected over Wi-Fi, the current network name is not empty, a home network
     * is stored, and the two names match exactly.
     */
    private boolean isOnHomeNetwork(Context context) {
        return ConnectivityHelper.isConnectedViaWifi(context) &&
                !MyTools.isNullOrEmpty(ConnectivityHelper.getCurrentNetwork(context)) &&
                Database.getInstance(context).getHomeWifiNetwork() != null &&
                ConnectivityHelper.getCurrentNetwork(context).contentEquals(Database.getInstance(context).getHomeWifiNetwork());
    }

    @SuppressLint("CheckResult")
    private void sendToggleBroadcastAsync(Context context) {
        // Runs on the io scheduler because the loop below sleeps while waiting for the service.
        Single.create(emitter -> {
            Intent serviceIntent = new Intent(context, MainService.class);
            ContextCompat.startForegroundService(context,serviceIntent);
            // 100 tries at 30 ms each gives about 3 seconds of polling before giving up.
            int tries = 100;
            while (!MyApplication.isMainServiceRunning() && tries > 0) {
                Thread.sleep(30);
                tries--;
                // On the last try the error is logged and emitted. The loop then ends and
                // onSuccess is also called, which the Single emitter ignores after a terminal
                // event.
                if (tries == 0) {
                    Crashlytics.logException(new Throwable("Main Service wasn't running after 3 seconds"));
                    emitter.onError(new Throwable("Main Service wasn't running after 3 seconds"));
                    Timber.e("subscribe: Main service not running");
                }
            }
            emitter.onSuccess("Done");

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                }, throwable -> {
                    // Only the failure is logged; success needs no action, since the service
                    // handles the enabled setting.
                    Timber.e("accept: Main Service not running!");
                });
    }

    private Runnable getSearchingAnimationRunnable(Context context) {
        return new Runnable() {
            @Override
            public void run() {
                // Each tick builds fresh views and pushes them to every widget of this provider,
                // not only the ids passed to onUpdate, as a partial update that keeps the click
                // handlers and visibility onUpdate set.
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
                // The colour alternates on each tick. With the flag true the tick paints the
                // disable colour and sets the flag false, so the next tick paints the enable
                // colour.
                views.setInt(R.id.imv_footer, "setBackgroundColor", isOnEnabledColor ? context.getResources()
                        .getColor(R.color.disable) : context.getResources()
                        .getColor(R.color.enable));
                views.setTextViewText(R.id.imv_footer, context.getString(R.string.Searching));
                isOnEnabledColor = !isOnEnabledColor;
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                // get all ids:
                ComponentName thisWidget = new ComponentName(context, NoticeAppWidgetProvider.class);
                int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                for (int widgetId : allWidgetIds) {
                    // A partial update changes only the footer, so the click handlers set in
                    // onUpdate stay attached.
                    appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
                }
            }
        };
    }

    /**
     * Uses request code 0 and no flags, so every widget shares one PendingIntent per action; the
     * receiver does not need to know which widget was tapped.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first widget is added; the account name is attached only when a setting
        // row exists.
        if (Database.getInstance(context).getSetting() != null) {
            Answers.getInstance().logCustom(new CustomEvent("Home Widget Added")
                    .putCustomAttribute("User", Database.getInstance(context).getSetting().getAccountName()));
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last widget is removed, with the same guard as onEnabled.
        if (Database.getInstance(context).getSetting() != null) {
            Answers.getInstance().logCustom(new CustomEvent("Home Widget Removed")
                    .putCustomAttribute("User", Database.getInstance(context).getSetting().getAccountName()));
        }
    }
}
