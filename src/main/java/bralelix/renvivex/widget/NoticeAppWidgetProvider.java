/*
 * Home-screen widget that shows whether MainService is enabled, searching or disabled, and lets
 * the user toggle it. onUpdate builds each widget's RemoteViews. It points three icons at
 * WidgetActivity, each with a BroadcastOption action, and points the footer at a TOGGLE_ACTION
 * broadcast back to this provider. It paints the footer from MainService.isEnabled. While
 * searching, a scheduled task blinks the footer every second until the next onUpdate cancels it.
 * onReceive flips the stored Setting, or opens the main activity, then starts MainService with the
 * new state. The blink task and its colour flag are static so that they outlive each short-lived
 * provider instance.
 */
package bralelix.renvivex.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import co.renvivex.bralelix.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainActivity;
import bralelix.renvivex.MainService;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.Views.BroadcastOption;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Setting;

import timber.log.Timber;

/**
 * Implementation of App Widget functionality.
 */
public class NoticeAppWidgetProvider extends AppWidgetProvider {

    public static final String WIDGET_TOGGLE_STATUS = "Status";
    private static final String TAG = "Widget";
    public static final String TOGGLE_ACTION = "ToggleNotice";
    /**
     * A single thread runs blink frames one at a time, off the main thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Seconds between blink frames.
     */
    public static final int PERIOD = 1;
    public static final int TIMEOUT = 10;
    /**
     * The running blink task, if any; each onUpdate cancels it before repainting.
     */
    private static ScheduledFuture<?> searchingHandle = null;
    /**
     * Colour the next blink frame flips from: while true, the next frame paints the disable colour
     * and sets the flag to false.
     */
    public static boolean isOnEnabledColor = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Timber.d("onUpdate: ");
        // Stops a running blink so a stale searching frame can't overwrite the footer painted
        // below.
        if (searchingHandle != null && !searchingHandle.isDone()) {
            searchingHandle.cancel(true);
        }


        for (int appWidgetId : appWidgetIds) {
            // All three intents use request code 0 but differ by action, so each option gets its
            // own PendingIntent.
            PendingIntent listingIntent = getOptionPendingIntent(context, BroadcastOption.LIST);

            PendingIntent ttsPendingIntent = getOptionPendingIntent(context, BroadcastOption.TTS);
            PendingIntent voicePendingIntent = getOptionPendingIntent(context, BroadcastOption.VOICE);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
            views.setViewVisibility(R.id.loading_text, View.GONE);
            views.setViewVisibility(R.id.widget_body, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.imv_tts, ttsPendingIntent);
            views.setOnClickPendingIntent(R.id.imv_speaker_list, listingIntent);
            views.setOnClickPendingIntent(R.id.imv_mic, voicePendingIntent);

            views.setOnClickPendingIntent(R.id.imv_footer, getPendingSelfIntent(context, TOGGLE_ACTION));
            // A null isEnabled means the service has not set a state yet, so the footer shows
            // disabled.
            if(MainService.isEnabled != null) {
                if (MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.searching) {
                    if(searchingHandle != null && !searchingHandle.isDone()) {
                        searchingHandle.cancel(true);
                        searchingHandle = null;
                    }
                    // Starts with no delay, so the first frame is immediate. With several widget
                    // ids, each pass cancels the task started by the previous one, leaving one
                    // running.
                    searchingHandle = scheduler.scheduleAtFixedRate(getSearchingAnimationRunnable(context), 0, PERIOD, TimeUnit.SECONDS);

                    // Drawn in the enable colour; the blink task then alternates it with the
                    // disable colour.
                    views.setInt(R.id.imv_footer, "setBackgroundColor", context.getResources().getColor(R.color.enable));
                    views.setTextViewText(R.id.imv_footer, context.getString(R.string.Searching));
                }else {
                    // Any state other than enabled and searching is painted as disabled.
                    views.setInt(R.id.imv_footer, "setBackgroundColor", MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled ? context.getResources().getColor(R.color.enable): context.getResources().getColor(R.color.disable));
                    views.setTextViewText(R.id.imv_footer,  MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled ? context.getString(R.string.Enabled): context.getString(R.string.Disabled));
                }
            }else{
                views.setInt(R.id.imv_footer,  "setBackgroundColor", context.getResources().getColor(R.color.disable));
                views.setTextViewText(R.id.imv_footer,  context.getString(R.string.Disabled));
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {


    }

    private PendingIntent getOptionPendingIntent(Context context, BroadcastOption option) {
        Intent optionIntent = new Intent(context, WidgetActivity.class);
        // The option travels as the intent action, for WidgetActivity to read.
        optionIntent.setAction(option.toString());
        return PendingIntent.getActivity(context, 0, optionIntent, 0);
    }



    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onReceive(Context context, Intent intent) {


        // Only the toggle is handled here; every intent still reaches super, which routes standard
        // widget broadcasts to onUpdate and the other callbacks.
        if (TOGGLE_ACTION.equals(intent.getAction())) {
            Timber.d("onReceive: Toggle clicked");
            Setting setting = Database.getInstance(context).getSetting();
            // Enabling needs a disabled setting, the home network and a positive balance;
            // disabling needs only a positive balance. Anything else opens the main activity: for
            // example, disabled, off the home network with a balance of 5.
            if(!setting.isEnabled() && MainService.isOnHomeNetwork(context) && PersistentStorage.retrieveRemainingBalance(context) > 0){
                Timber.d("onReceive: Enabling");
                setting.setEnabled(true);
                // Saved before the broadcast because sendToggleBroadcastAsync reads the setting
                // back from Database.
                Database.getInstance(context).updateSetting(setting);
                sendToggleBroadcastAsync(context);

            }else if(setting.isEnabled() && PersistentStorage.retrieveRemainingBalance(context) > 0){
                Timber.d("onReceive: disabling");
                setting.setEnabled(false);
                Database.getInstance(context).updateSetting(setting);
                sendToggleBroadcastAsync(context);
            } else {
                Timber.d("onReceive: Starting main activity");
                MainActivity.startMainActivity(context);

            }
        }
        super.onReceive(context, intent);
    }

    @SuppressLint("CheckResult")
    private void sendToggleBroadcastAsync(Context context) {
        // The database read and service start run on an io thread. An exception thrown here goes
        // to the error lambda, which only logs it; the "Done" value is unused.
        Single.create(emitter -> {

                    // The new state is sent as the enum constant's string form under
                    // WIDGET_TOGGLE_STATUS.
                    ContextCompat.startForegroundService(context, new Intent(context, MainService.class).putExtra(WIDGET_TOGGLE_STATUS,
                            (Database.getInstance(context).getSetting().isEnabled() ? EnableObservable.SONOFYSTATE.enabled : EnableObservable.SONOFYSTATE.disabled).toString()));


                emitter.onSuccess("Done");
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                }, e -> Timber.e("accept: Main Service not running!"));
    }


    private Runnable getSearchingAnimationRunnable(Context context) {
        return () -> {
            // A fresh RemoteViews carrying only the footer colour and text, applied as a partial
            // update below.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);

            // The colour is chosen before the flag flips: true paints the disable colour, then the
            // next tick paints the enable colour.
            views.setInt(R.id.imv_footer, "setBackgroundColor", isOnEnabledColor ? context.getResources().getColor(R.color.disable) :context.getResources().getColor(R.color.enable) );
            views.setTextViewText(R.id.imv_footer, context.getString(R.string.Searching));
            isOnEnabledColor = !isOnEnabledColor;

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, NoticeAppWidgetProvider.class);
            // The blink repaints the footer of every instance of this widget, not only the ids
            // passed to onUpdate. A partial update keeps the click handlers and visibility that
            // onUpdate set.
            int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds) {
                appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
            }
        };
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        // An explicit intent to this provider's class, so the footer click arrives back in
        // onReceive.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }


}
