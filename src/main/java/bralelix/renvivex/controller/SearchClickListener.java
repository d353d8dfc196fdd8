/*
 * Handles a click that lets the user pick an installed app to listen to. Without notification
 * access it shows a dialog that leads to granting it. With access, it loads installed applications
 * on a background thread and keeps those without the system flag, excluding any package whose name
 * contains a resource string. It then shows them in a full-height dialog with a search box. Typing
 * in the box is debounced and filtered by app label off the main thread, and each result replaces
 * the adapter's list on the main thread.
 */
package bralelix.renvivex.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;

import co.renvivex.bralelix.R;

import com.jakewharton.rxbinding2.support.v7.widget.RxSearchView;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.ArrayQueue;

import bralelix.renvivex.NotificationListener;
import bralelix.renvivex.Views.ListeningDialog;
import bralelix.renvivex.model.Notification;

import timber.log.Timber;

public class SearchClickListener implements View.OnClickListener {
    private final Activity mActivity;
    private final ListenListAdapter.OnUpdateNotificationListListener mListener;
    /**
     * Used by the search filter on a worker thread to resolve package names to labels.
     */
    private PackageManager mPackageManager;
    private final String TAG = this.getClass().getSimpleName();

    public SearchClickListener(Activity activity, ListenListAdapter.OnUpdateNotificationListListener listener) {
        mActivity = activity;
        mListener = listener;
        mPackageManager = mActivity.getPackageManager();
    }

    @Override
    public void onClick(View v) {
        if (!Notification.haveNotificationAccess(v.getContext())) {
            requestNotificationAccessPermission(v);
        } else {
            showAddDialog(v);
        }
    }

    private void showAddDialog(View v) {
        // Queries installed applications on the io scheduler and builds the dialog on the main
        // thread. On failure, only a log line is written and no dialog appears.
        Single.create(new SingleOnSubscribe<List<ApplicationInfo>>() {
            @Override
            public void subscribe(SingleEmitter<List<ApplicationInfo>> emitter) throws Exception {
                try {
                    PackageManager pm = v.getContext().getPackageManager();

                    emitter.onSuccess(pm.getInstalledApplications(PackageManager.GET_META_DATA));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> showDialogWithInstalledApps(list, v), e -> Timber.e("accept: Failed to get packages"));
    }

    private void showDialogWithInstalledApps(List<ApplicationInfo> list, View v) {
        // Holds all candidate apps and stays unchanged. Each search builds its own filtered queue
        // from it.
        ArrayQueue<NotificationListener.NotificationParams> packageNameQueue = new ArrayQueue<>(50, 100);

        for (ApplicationInfo packageInfo : list) {
            if (!isSystemPackage(packageInfo)) {

                NotificationListener.NotificationParams notificationParams = new NotificationListener.NotificationParams();

                // Drops packages whose name contains the excluded package string, so they never
                // appear or match a search.
                if (packageInfo != null && !packageInfo.packageName.contains(v.getContext().getString(R.string.whatsapp_package))) {
                    notificationParams.setPackageName(packageInfo.packageName);
                    packageNameQueue.add(notificationParams);
                }
            }
        }

        final ListeningDialog noticedNotificationsDialog = new ListeningDialog(v.getContext(), R.style.MyAlertDialogStyle);

        noticedNotificationsDialog.getmWaitingAnimation().setVisibility(View.GONE);
        noticedNotificationsDialog.getInstructions().setVisibility(View.GONE);
        noticedNotificationsDialog.getSearchView().setVisibility(View.VISIBLE);
        // Tapping the collapsed search view expands it into an editable field.
        noticedNotificationsDialog.getSearchView().setOnClickListener(view -> ((SearchView) view).setIconified(false));

        final ListenListAdapter listenListAdapter = new ListenListAdapter(v.getContext(), packageNameQueue, noticedNotificationsDialog, mListener);

        noticedNotificationsDialog.getNoticedNotifications().setAdapter(listenListAdapter);

        // Filtering waits for a 500 ms pause in typing. Labels are looked up off the main thread
        // because each one queries the PackageManager. Dismissing the dialog ends the search.
        Disposable search = RxSearchView.queryTextChangeEvents(noticedNotificationsDialog.getSearchView())
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.newThread())
                .map(searchViewQueryTextEvent -> {
                    Timber.d("subscribe: anything");
                    // Both query and label are lowercased, so matching is a case-insensitive
                    // substring test. An empty query matches every app, because contains("") is
                    // true.
                    String query = searchViewQueryTextEvent.queryText().toString().toLowerCase();
                    ArrayQueue<NotificationListener.NotificationParams> filteredPackageNameList = new ArrayQueue<>(100, 100);

                    for (NotificationListener.NotificationParams notificationParams : packageNameQueue) {
                        String applicationName;
                        try {
                            applicationName = mPackageManager.getApplicationLabel(mPackageManager.getApplicationInfo(notificationParams.getPackageName(), 0)).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                            // Uninstalled since the dialog opened: left out.
                            continue;
                        }

                        if (applicationName.toLowerCase().contains(query)) {
                            filteredPackageNameList.add(notificationParams);
                        }
                    }

                    return filteredPackageNameList;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayQueue<NotificationListener.NotificationParams>>() {
                               @Override
                               public void accept(ArrayQueue<NotificationListener.NotificationParams> filteredAppList) throws Exception {
                                   // Swaps the adapter's data for the filtered queue and redraws
                                   // the list.
                                   listenListAdapter.setPackageNameQueue(filteredAppList);
                                   listenListAdapter.notifyDataSetChanged();
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Timber.e("accept: Search failed: " + throwable.toString());
                            }
                        });
        noticedNotificationsDialog.setOnDismissListener(dialog -> search.dispose());

        // Set Dialog to take full height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Starts from the dialog's current window attributes so that only the height is
        // overridden.
        layoutParams.copyFrom(noticedNotificationsDialog.getWindow().getAttributes());
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        noticedNotificationsDialog.getWindow().setAttributes(layoutParams);

        noticedNotificationsDialog.show();
    }

    /**
     * True when the app carries ApplicationInfo.FLAG_SYSTEM, meaning it is part of the system
     * image.
     */
    private boolean isSystemPackage(ApplicationInfo packageInfo) {
        return ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    private void requestNotificationAccessPermission(View view) {
        final Dialog requestNotificationAccessDialog = new AppCompatDialog(view.getContext(), R.style.MyAlertDialogStyle);

        requestNotificationAccessDialog.setContentView(R.layout.notification_access_dialog);

        Button enableNotificationAccessButton = requestNotificationAccessDialog.findViewById(R.id.confirmDialogButton);

        enableNotificationAccessButton.setOnClickListener(clickAccessRequest -> {
            // Hands off to Notification.checkNotificationAccess with the activity, then closes the
            // prompt.
            Notification.checkNotificationAccess(clickAccessRequest.getContext(), mActivity);
            requestNotificationAccessDialog.dismiss();
        });

        // Set Dialog to take 3/4 width.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(requestNotificationAccessDialog.getWindow().getAttributes());
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();

        wm.getDefaultDisplay().getSize(size);

        // A quarter of the display width is subtracted, with integer division. A 1080 px wide
        // display gives 1080 - 270 = 810.
        layoutParams.width = size.x - (size.x / 4);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        requestNotificationAccessDialog.getWindow().setAttributes(layoutParams);

        requestNotificationAccessDialog.show();
    }
}
