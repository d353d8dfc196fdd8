/*
 * Holds an app-wide disabled, enabled or searching state and applies changes to it on a background
 * thread. When asked, it mirrors enabled or disabled into the stored Setting, then refreshes
 * home-screen widgets and notifies java.util.Observable observers on the main thread. The state is
 * a static field, so every instance reads and writes one shared value, while each instance keeps
 * its own Context for database and widget access. Because setState is asynchronous, getState
 * called right after it may still return the previous value.
 */
package bralelix.renvivex.model;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Observable;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.widget.NoticeAppWidgetProvider;

import timber.log.Timber;

public class  EnableObservable extends Observable
{
    public enum SONOFYSTATE
    {
        disabled,
        enabled,
        searching,
    }

    /**
     * Constructing an instance overwrites the shared static state for every existing instance with
     * the given state.
     */
    public EnableObservable(SONOFYSTATE state, Context context)
    {
        mState = state;
        mContext = context;
    }

    //Shared by all instances
    private static SONOFYSTATE mState = SONOFYSTATE.disabled;
    /**
     * Per-instance Context used for database lookups and for sending the widget update broadcast.
     */
    private Context mContext = null;

    /**
     * The state change and optional setting write run in call order on one background thread;
     * widgets and observers are updated on the main thread afterwards. The Disposable is not kept, hence the lint
     * suppression.
     */
    @SuppressLint("CheckResult")
    public void setState(SONOFYSTATE newState, boolean updateSetting)
    {
        Single.create((SingleOnSubscribe<Boolean>) subscriber -> {
            Timber.d("subscribe: Running");
            mState = newState;
            if (updateSetting)
            {
                Setting setting = Database.getInstance(mContext).getSetting();
                if (setting != null)
                {
                    // Only enabled and disabled map to the stored flag; searching leaves the
                    // Setting untouched, and the database write is skipped when the flag already
                    // matches.
                    if (newState == SONOFYSTATE.enabled)
                    {
                        if (!setting.isEnabled())
                        {
                            setting.setEnabled(true);
                            Database.getInstance(mContext).updateSetting(setting);
                        }
                    } else if (newState == SONOFYSTATE.disabled)
                    {
                        if (setting.isEnabled())
                        {
                            setting.setEnabled(false);
                            Database.getInstance(mContext).updateSetting(setting);
                        }
                    }
                } else
                {
                    Timber.e(new Throwable("Setting is null, should never be"),"setState: Setting is null, should never be");
                }
            }
            // Emits only after the state and any database write are done, so observers run against
            // the persisted setting.
            subscriber.onSuccess(true);
        })
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(o -> {
                Timber.d("accept: Updating");
                update();
            });

    }

    /**
     * Collects the ids of all placed NoticeAppWidgetProvider widgets and broadcasts
     * ACTION_APPWIDGET_UPDATE with them so the provider redraws each one.
     */
    private void updateWidgets()
    {
        int[] appWidgetIds = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new
            ComponentName(mContext, NoticeAppWidgetProvider.class));
        Intent widgetUpdateIntent = new Intent(mContext, NoticeAppWidgetProvider.class);
        widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        mContext.sendBroadcast(widgetUpdateIntent);
    }

    public SONOFYSTATE getState()
    {
        return mState;
    }

    /**
     * setChanged must come before notifyObservers, or java.util.Observable skips the notification;
     * callers can also use this directly to refresh without changing state.
     */
    public void update()
    {
        updateWidgets();
        setChanged();
        notifyObservers();
    }
}
