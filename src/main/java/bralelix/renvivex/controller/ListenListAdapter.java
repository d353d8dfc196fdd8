/*
 * Backs the listening dialog's list with a queue of captured notification parameters, one row per
 * entry. Each row shows the source app's icon and a label built from the app name, title and text.
 * Its add button saves the entry as a Notification, removes it from the queue, tells the listener,
 * and opens the detail screen for the new record. The queue comes either from
 * NotificationListener's static getter or from the caller. Item count, binding and removal all use
 * the same queue, so any change to the queue must be followed by a notify call.
 */
package bralelix.renvivex.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.renvivex.bralelix.R;

import org.eclipse.jetty.util.ArrayQueue;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.NotificationDetailActivity;
import bralelix.renvivex.NotificationListener;
import bralelix.renvivex.NotificationListener.NotificationParams;
import bralelix.renvivex.Views.ListeningDialog;
import bralelix.renvivex.model.Notification;

public class ListenListAdapter extends RecyclerView.Adapter<ListenListAdapter.ViewHolder> {
    private PackageManager pm;
    /**
     * Row positions are indices into this queue; getItemCount and onBindViewHolder both read it.
     */
    private ArrayQueue<NotificationParams> packageNameQueue;
    private final OnUpdateNotificationListListener mListener;
    private Context mContext;
    private final ListeningDialog mDialog;

    public ListenListAdapter(Context context, OnUpdateNotificationListListener listener, ListeningDialog dialog){
        this.packageNameQueue = NotificationListener.getPackageNameQueue();
        this.mListener = listener;
        this.mDialog = dialog;
        this.mContext = context;
    }

    /**
     * Uses the queue the caller passes in instead of the one from NotificationListener.
     */
    public ListenListAdapter(Context context, ArrayQueue<NotificationParams> queue, ListeningDialog dialog,
            OnUpdateNotificationListListener listener) {
        this.mContext = context;
        this.mDialog = dialog;
        this.packageNameQueue = queue;
        this.mListener = listener;
    }

    /**
     * Called after an entry has been saved, so the owner can refresh its own list.
     */
    public interface OnUpdateNotificationListListener {
        void updateAdapter();
    }

    /**
     * Only reassigns the reference and does not notify; the caller must rebind, as the broadcast
     * receiver does by setting the adapter again.
     */
    public void updatePackageNameQueue() {
        this.packageNameQueue = NotificationListener.getPackageNameQueue();
    }

    public void setPackageNameQueue(ArrayQueue<NotificationParams> packageNameQueue) {
        this.packageNameQueue = packageNameQueue;
    }

    /**
     * The position must be a valid index into the queue; the item is removed first so the removal
     * animation sees the new count.
     */
    public void deleteItem(int position){
        packageNameQueue.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View listItem= LayoutInflater.from(parent.getContext()).inflate(R.layout.listening_list_item, parent, false);
        return new ViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NotificationParams params = packageNameQueue.get(position);
        String packageName = params.getPackageName();
        String noticedAppTitle = params.getTitle();
        String noticedAppText = params.getText();
        pm = mContext.getPackageManager();
        // With a null package name, no view in the holder is set.
        if (packageName != null) {
            try {
                String appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
                // Builds the label from the app name, for example "Mail" with title "New message"
                // and text "Hello" gives "Mail: New message: Hello". Text alone gives "Mail:
                // Hello", and text with an empty app name is used as the whole label.
                if (!MyTools.isNullOrEmpty(noticedAppTitle)) {
                    appName += ": " + noticedAppTitle;
                }
                if (!MyTools.isNullOrEmpty(noticedAppText)) {
                    if (!appName.isEmpty()) {
                        appName += ": " + noticedAppText;
                    }
                    else {
                        appName = noticedAppText;
                    }
                }
                holder.appNameAndNotification.setText(appName);
                holder.appIcon.setImageDrawable(pm.getApplicationIcon(packageName));
                // A new listener is bound on each bind, so the button always acts on the params
                // for this position.
                holder.addButton.setOnClickListener(addButtonListener(holder, params));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    @NonNull
    private View.OnClickListener addButtonListener(ViewHolder holder, NotificationParams params) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Notification noticedNotification;
                // The four branches pick the stored name from the fields present. When there is a
                // title, it is the voice message, even if text is also present. Text is used only
                // when the title is empty. With neither, the voice message is empty.
                if (!MyTools.isNullOrEmpty(params.getTitle()) && !MyTools.isNullOrEmpty(params.getText())) {
                    noticedNotification = new Notification(
                            (long) -1,
                            NotificationListener.getPkgNameAndTitleAndTextName(params));
                    noticedNotification.setVoiceMsg(params.getTitle());
                }
                else if (!MyTools.isNullOrEmpty(params.getTitle())) {
                    noticedNotification = new Notification(
                            (long) -1,
                            NotificationListener.getPkgNameAndTitleName(params));
                    noticedNotification.setVoiceMsg(params.getTitle());
                }
                else if (!MyTools.isNullOrEmpty(params.getText())) {
                    noticedNotification = new Notification(
                            (long) -1,
                            NotificationListener.getPkgNameAndTextName(params));
                    noticedNotification.setVoiceMsg(params.getText());
                }
                else {
                    noticedNotification = new Notification(
                            (long) -1,
                            NotificationListener.getPkgNameName(params));
                    noticedNotification.setVoiceMsg("");
                }
                // If a tone named by the SMS_tone string exists, its id is attached; otherwise the
                // notification keeps its default tone.
                if (Database.getInstance(mContext).fetchToneByName(v.getContext().getString(R.string.SMS_tone)) != null) {
                    noticedNotification.setToneId(Database.getInstance(mContext)
                                    .fetchToneByName(v.getContext()
                                            .getString(R.string.SMS_tone)).getId());
                }
                // The returned id identifies the saved record and is passed to the detail screen
                // below.
                Long notificationId = Database.getInstance(mContext).CreateNotification(noticedNotification, false);
                // The row's current position, which changes when rows above it are swiped away.
                // After removal the whole list is redrawn and the owner refreshes its own list.
                packageNameQueue.remove(holder.getAdapterPosition());
                notifyDataSetChanged();
                mListener.updateAdapter();
                // NEW_TASK lets the launch work from a context that is not an activity; SINGLE_TOP
                // reuses the detail screen if it is already on top.
                NotificationDetailActivity.launchActivity(mContext, notificationId, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        };
    }

    @Override
    public int getItemCount() {
        return packageNameQueue.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView appIcon;
        public TextView appNameAndNotification;
        public FloatingTextButton addButton;

        public ViewHolder(View itemView) {
            super(itemView);
            this.appNameAndNotification = itemView.findViewById(R.id.app_label);
            this.appIcon = itemView.findViewById(R.id.app_image);
            this.addButton = itemView.findViewById(R.id.add_button);
            // Shrinks the button's text and padding to fit the list row.
            this.addButton.setTitleSize(12);
            this.addButton.setHorizontalPadding(8);
            this.addButton.setVerticalPadding(4);
        }
    }
}
