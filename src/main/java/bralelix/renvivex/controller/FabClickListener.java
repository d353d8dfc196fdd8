/*
 * Lets the user pick which incoming notifications to track. A tap on the button first checks for
 * notification access: without it, a sized dialog asks for the permission; with it, a full-height
 * listening dialog lists notifications queued by NotificationListener. While that dialog is open,
 * the static MainService listening flag is true and a local broadcast receiver reloads the list on
 * each new notification. Dismissing the dialog clears the flag and removes the receiver. Swiping a
 * row either way removes that entry from the queue through the adapter.
 */
package bralelix.renvivex.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.renvivex.bralelix.R;

import bralelix.renvivex.MainService;
import bralelix.renvivex.Views.ListeningDialog;
import bralelix.renvivex.model.Notification;

import timber.log.Timber;

public class FabClickListener implements View.OnClickListener {
    private static final String TAG = "FabClickListener";
    private final Context mContext;
    private final Activity mActivity;
    private final ListenListAdapter.OnUpdateNotificationListListener mListener;
    private final MainService mService;
    /**
     * A new adapter replaces this one each time the listening dialog opens, and the receiver reads
     * the field when a broadcast arrives, so it always acts on the adapter made most recently.
     */
    public ListenListAdapter listenAdapter;

    public FabClickListener(
            Context context,
            Activity activity,
            ListenListAdapter.OnUpdateNotificationListListener mListener,
            MainService mService
    ) {
        this.mContext = context;
        this.mActivity = activity;
        this.mListener = mListener;
        this.mService = mService;
    }

    @Override
    public void onClick(View v) {
        // Access is checked on every tap, so a user who revokes it later is asked again instead of
        // getting an empty listening dialog.
        if (!Notification.haveNotificationAccess(mContext)) {
            requestNotificationAccessPermission(v);
        }
        else {
            showListeningDialog(v);
        }
    }

    private void showListeningDialog(View v) {

        final ListeningDialog dialog = new ListeningDialog(v.getContext(), R.style.MyAlertDialogStyle);
        // While the dialog is open, every "renvivex.new.notification" local broadcast refreshes the
        // list through this receiver.
        BroadcastReceiver receiver = getNewNotificationReceiver(dialog);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, new IntentFilter("renvivex.new.notification"));
        // Listening is switched on just before the dialog is shown, and any way of dismissing the
        // dialog switches it off again and unregisters the receiver.
        dialog.setOnDismissListener((dismissedDialog) -> {
            MainService.setIsListening(false);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
        });
        //show list of package names
        listenAdapter = new ListenListAdapter(v.getContext(), mListener, dialog);
        // Attaching the helper to the dialog's list gives swipe-to-delete for any row the adapter
        // binds.
        ItemTouchHelper helper = new ItemTouchHelper(new SwipeToDeleteCallback(listenAdapter));

        helper.attachToRecyclerView(dialog.getNoticedNotifications());
        dialog.getNoticedNotifications().setAdapter(listenAdapter);
        // The flag is set only after the adapter and swipe helper are ready, and is cleared again
        // by the dismiss listener above.
        MainService.setIsListening(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the window's current attributes first means only the height changes;
        // MATCH_PARENT stretches the dialog to the full window height.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    private BroadcastReceiver getNewNotificationReceiver(ListeningDialog dialog) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String pkgname = intent.getStringExtra("co.renvivex.pkgname");
                String title = intent.getStringExtra("co.renvivex.title");
                String text = intent.getStringExtra("co.renvivex.text");
                // Builds a label for the log only, for example pkgname "com.app" with title "Hi"
                // gives "com.app:Hi", and with no title just "com.app".
                String appName = title != null ? pkgname + ":" + title : pkgname;
                Timber.d("Received new package!: " + appName);
                // Once a notification arrives, the list is shown and the instruction text changes
                // to prompt the user to add one.
                dialog.getNoticedNotifications().setVisibility(View.VISIBLE);
                TextView instructions = dialog.findViewById(R.id.instructions);
                instructions.setText("Add Notifications...");
                // The queue reference is fetched again, and setting the same adapter again makes
                // the list rebind every row from it.
                listenAdapter.updatePackageNameQueue();
                dialog.getNoticedNotifications().setAdapter(listenAdapter);
            }
        };
    }

    private void requestNotificationAccessPermission(View v) {
        final Dialog dialog = new AppCompatDialog(v.getContext(), R.style.MyAlertDialogStyle);
        dialog.setContentView(R.layout.notification_access_dialog);
        Button button = dialog.findViewById(R.id.confirmDialogButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm button hands off to Notification.checkNotificationAccess with the
                // activity and then closes this prompt.
                Notification.checkNotificationAccess(mContext, mActivity);
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // The width is three quarters of the display width with integer division, for example 1080
        // - 1080/4 = 810, or 1081 - 270 = 811 pixels; the height fits the content.
        layoutParams.width = size.x - size.x / 4;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();
    }

    private class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

        private final ListenListAdapter mAdapter;
        private final ColorDrawable background;

        public SwipeToDeleteCallback(ListenListAdapter adapter) {
            // Drag flags are 0, so rows cannot be moved by dragging; they can only be swiped left
            // or right.
            super(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
            mAdapter = adapter;
            background = new ColorDrawable(Color.RED);

        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            return super.getMovementFlags(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return onMove(recyclerView, viewHolder, target);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            Timber.d("onSwiped: ");
            // The row's current adapter position is used, and deleteItem removes that index from
            // the queue and animates the removal.
            final int position = viewHolder.getAdapterPosition();
            mAdapter.deleteItem(position);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        }
    }
}
