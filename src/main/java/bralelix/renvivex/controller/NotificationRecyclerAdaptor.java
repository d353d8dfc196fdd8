/*
 * Turns a database cursor of notification rows into a scrolling list, with one row per cursor row
 * plus a blank spacer at the end. Binding a row reads the cursor at that position into a
 * Notification. It then picks an icon and label from the package name, and sets the switch and a
 * color or gray icon from the stored status and the current permissions. Flipping the switch may
 * first ask for runtime permissions. Otherwise it saves the new status locally and to the cloud on
 * an I/O thread, then swaps in a fresh cursor on the main thread. Tapping a row opens a detail
 * screen, or, for the emergency entry, a dialog that edits the shared safe word.
 */
package bralelix.renvivex.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.renvivex.bralelix.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import bralelix.renvivex.Helpers.CursorRecyclerAdapter;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainService;
import bralelix.renvivex.NotificationDetailActivity;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.NotificationApi;
import bralelix.renvivex.receivers.IncomingSmsReceiver;

import timber.log.Timber;

/**
 * The cursor given to the constructor, later replaced through changeCursor, is the only source of
 * rows: each position below its count is a notification, and the position equal to its count is
 * the footer.
 */
public class NotificationRecyclerAdaptor extends CursorRecyclerAdapter {
    private final String TAG = this.getClass().getSimpleName();
    Context mContext;
    private Activity mActivity;
    private final MainService mService;
    /**
     * Marks the spacer row: onCreateViewHolder builds a FooterHolder for this type and a normal
     * ViewHolder for every other type.
     */
    private final static int VIEW_TYPE_FOOTER=2222;


    /**
     * Carries the background result back to the main thread: the refreshed cursor, and the switch
     * state read after the save, so the icon filter can follow what was stored.
     */
    private class RetValue {
        Cursor newCursor;
        boolean isAlreadyChecked;

        public RetValue(Cursor c, boolean isChecked) {
            this.newCursor = c;
            this.isAlreadyChecked = isChecked;
        }
    }

    /**
     * The context serves the package manager, the database and toasts. The activity is needed by
     * the permission requester and the emergency dialog. The service re-registers its receivers
     * after a permission is granted.
     */
    public NotificationRecyclerAdaptor(Context context, Cursor cursor, Activity activity, MainService service) {
        super(cursor);
        this.mContext = context;
        this.mActivity = activity;
        mService = service;
    }

    /**
     * Builds an empty spacer whose height is the statusFragmentHeight dimension in pixels; it has
     * no content and is used only as the footer.
     */
    private View createGapView(Context c)
    {
        View v = new View(c);
        int height = c.getResources().getDimensionPixelSize(R.dimen.statusFragmentHeight);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Overwrites the MATCH_PARENT width passed to the constructor, so the spacer ends up one
        // pixel wide.
        params.width = 1;
        v.setLayoutParams(params);

        return v;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The row layout is inflated even for the footer; in that case only its context is used to
        // build the spacer.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_list_item, parent, false);

        if(viewType == VIEW_TYPE_FOOTER)
        {
            Timber.d("onCreateViewHolder: View type is footer???");

            return new FooterHolder(createGapView(view.getContext()));
        }

        return new ViewHolder(view);
    }

    /**
     * Left empty: this class overrides the position-based onBindViewHolder below, which does all
     * the binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor){

    }

    @Override
    public int getItemCount() {
        // The extra one is the footer, so an empty cursor still yields one item, the spacer.
        return getCursor().getCount() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Example: with 5 notifications, positions 0 to 4 are rows and position 5 is the footer.
        if (position == getCursor().getCount()) return VIEW_TYPE_FOOTER;

        else return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {


        // A footer has no views to fill.
        if (viewHolder instanceof FooterHolder) return;

        final ViewHolder vh = (ViewHolder)viewHolder;
        // The cursor is positioned first so that the Notification built next is the one for this
        // position.
        getCursor().moveToPosition(position);
        final Notification notification = Notification.cursorToNotification(getCursor());

        String packageName = notification.getPkgName();
        final PackageManager packageManager = mContext.getPackageManager();

        try {

            // Package names come in three forms: built-in "co.renvivex..." entries with their own
            // icon and label, "package:suffix" entries, and plain installed packages.
            if (packageName.contains("co.renvivex")) {
                setIconAndLabelForDefaults(mContext, vh.appIcon, vh.appNameAndNotification, packageName, packageManager);
            } else if (packageName.contains(":")) {
                // Example: "com.example.app:Alice" gives the base "com.example.app" and the suffix
                // "Alice". Only the base name can be looked up in the package manager. A name with
                // more colons keeps only its second piece as the suffix.
                String basePackageName = packageName.split(":")[0];
                String suffix = "";
                // With nothing after the colon (for example "com.example:"), split returns one
                // element, index 1 throws, and suffix stays empty, so the plain label is shown.
                try
                {
                    suffix = packageName.split(":")[1];
                }
                catch (Exception e) {}

                // If the base package is not installed, NameNotFoundException jumps to the catch
                // below. The label and switch setup is skipped, but the click listeners further
                // down are still attached.
                vh.appIcon.setImageDrawable(packageManager.getApplicationIcon(basePackageName));

                // For the package in the whatsapp_package resource, the suffix follows a space
                // even when empty. Other packages use ": " before a suffix and show the bare label
                // when there is none.
                if (basePackageName.contains(mContext.getString(R.string.whatsapp_package)))
                {
                    vh.appNameAndNotification.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(basePackageName, 0)) + " " + suffix);
                }
                else if (MyTools.isNullOrEmpty(suffix))
                {
                    vh.appNameAndNotification.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(basePackageName, 0)));
                }
                else
                {
                    vh.appNameAndNotification.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(basePackageName, 0)) + ": " + suffix);
                }
            } else {
                vh.appNameAndNotification.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));

                vh.appIcon.setImageDrawable(packageManager.getApplicationIcon(packageName));
            }

            // A row shows as on only when it is stored as enabled and its permissions are in
            // place. Otherwise the switch is forced off and the icon grayed, without changing the
            // stored status.
            if (haveProperPermissions(notification, mContext)) {
                vh.statusSwitch.setChecked(notification.isEnabled());
                if (notification.isEnabled()) {
                    removeFilter(vh.appIcon);
                } else {
                    filterBW(vh.appIcon);
                }
            } else {
                vh.statusSwitch.setChecked(false);
                filterBW(vh.appIcon);
            }
        }
        catch (PackageManager.NameNotFoundException ex) {ex.printStackTrace(); Timber.e("Couldn't find package name");}

        // Every tone is queried on each bind and passed to the default click listener.
        final Cursor dataSet = Database.getInstance(mContext).fetchAllTones();

        // Only the exact emergency package name gets the safe-word dialog; every other row opens
        // the detail activity.
        if (packageName.contentEquals("co.renvivex.emergency"))
        {
            vh.layout.setOnClickListener(getEmergencyTouchListener(mActivity, vh.appNameAndNotification, notification));
        }
        else
        {
            vh.layout.setOnClickListener(getDefaultTouchListener(mContext, vh.appNameAndNotification, notification, dataSet, getCursor()));
        }

        // A compound button toggles before its click listeners run, so isChecked here is the state
        // the user just chose.
        vh.statusSwitch.setOnClickListener(view -> {

            if (vh.statusSwitch.isChecked()) {
                // When permissions are missing, a request starts and this returns false, so
                // nothing is saved on this path. The request's own callback stores the result and
                // reloads the cursor.
                if (checkIfNotificationHasProperPermissionToEnableAndRequestIfNot(view, notification))
                {
                    notification.setStatus(true);
                }
                else
                {
                    return;
                }
            } else {
                notification.setStatus(false);
            }
            // The database write, the cloud save and the fresh query run on an I/O thread, keeping
            // the network call off the main thread. The result is delivered on the main thread,
            // where the cursor can be swapped and views changed.
            Single.create(emitter -> {

                Timber.d("onBindViewHolder: status: "+ vh.statusSwitch.isChecked());

                Database.getInstance(mContext).updateNotification(notification);

                NotificationApi.getInstance(mContext,AuthManager.getInstance(mContext).getCredentialSynchronous()).persistToCloud(notification);

                // The switch state is captured after both saves and carried back so the icon color
                // matches it.
                emitter.onSuccess(new RetValue(Database.getInstance(mContext).fetchAllNotifications(), vh.statusSwitch.isChecked()));
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(throwable -> {
                        Timber.e("onDestroy: " + throwable.getLocalizedMessage());
                        // On any failure the list is still reloaded from the database, so rows
                        // show whatever was stored.
                        changeCursor(Database.getInstance(mContext).fetchAllNotifications());
                    })
                    .subscribe(val -> {
                        RetValue rv = (RetValue) val;
                        // Replacing the cursor makes the list read the just-saved rows. The filter
                        // on this holder's icon is set from the captured state.
                        changeCursor(rv.newCursor);
                        if (rv.isAlreadyChecked) {
                            removeFilter(vh.appIcon);
                        } else {
                            filterBW(vh.appIcon);
                        }
                    }, throwable -> {
                        // Already handled by doOnError above.
                    });
        });
    }

    /**
     * Grays the icon to mark an entry that is off or lacks permissions; removeFilter reverses it.
     */
    private void filterBW(ImageView icon) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);  //0 means grayscale

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        icon.setColorFilter(cf);
    }

    /**
     * Saturation 1 gives the identity matrix, so this filter restores the icon's own colors
     * instead of removing the filter object.
     */
    private void removeFilter(ImageView icon) {

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1);  //1 means original colors

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);

        icon.setColorFilter(cf);
    }

    /**
     * Returns true when the caller may save the enabled state now. For the emergency, default SMS,
     * call and calendar entries with missing permissions, it starts a request and returns false.
     * That request's callback sets the status from the grant, saves it, re-registers the service's
     * receivers on success and reloads the cursor. Entries with a colon need notification access.
     * Anything else returns true.
     */
    @SuppressLint("CheckResult")
    private boolean checkIfNotificationHasProperPermissionToEnableAndRequestIfNot(View view, Notification notification) {
        if (notification.getPkgName().contentEquals("co.renvivex.emergency")) {
            RxPermissions rxPermissions = new RxPermissions(mActivity);
            // The emergency entry asks only for SMS receipt here.
            if (!rxPermissions.isGranted(Manifest.permission.RECEIVE_SMS)) {
                rxPermissions.request(Manifest.permission.RECEIVE_SMS)
                        .subscribe(granted -> {
                            if (granted) {
                                notification.setStatus(true);
                                mService.registerReceivers();
                            } else {
                                notification.setStatus(false);
                            }
                            Database.getInstance(mContext).updateNotification(notification);
                            changeCursor(Database.getInstance(mContext).fetchAllNotifications());
                        });
                // False stops the switch handler, leaving the save to the callback above.
                return false;
            }
        } else if (notification.getPkgName().contentEquals(MyTools.getDefaultSMSPackage(view.getContext()))) {
            RxPermissions rxPermissions = new RxPermissions(mActivity);
            if (!(rxPermissions.isGranted(Manifest.permission.RECEIVE_SMS) && rxPermissions.isGranted(Manifest.permission.READ_CONTACTS))) {
                rxPermissions.request(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
                        .subscribe(granted -> {
                            if (granted) {
                                notification.setStatus(true);
                                mService.registerReceivers();
                            } else {
                                notification.setStatus(false);
                            }
                            Database.getInstance(mContext).updateNotification(notification);
                            changeCursor(Database.getInstance(mContext).fetchAllNotifications());
                        });
                return false;
            }

        } else if (notification.getPkgName().contentEquals(MyTools.getDefaultCallPackage(view.getContext()))) {
            RxPermissions rxPermissions = new RxPermissions(mActivity);

            // On API level 27 and below, except when the release string is exactly "P", the call
            // entry needs phone state and contacts. Otherwise it needs call log and contacts.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && !Build.VERSION.RELEASE.contentEquals("P")) {
                if (!(rxPermissions.isGranted(Manifest.permission.READ_PHONE_STATE) && rxPermissions.isGranted(Manifest.permission.READ_CONTACTS))) {
                    rxPermissions.request(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS)
                            .subscribe(granted -> {
                                if (granted) {
                                    notification.setStatus(true);
                                    mService.registerReceivers();
                                } else {
                                    notification.setStatus(false);
                                }
                                Database.getInstance(mContext).updateNotification(notification);
                                changeCursor(Database.getInstance(mContext).fetchAllNotifications());
                            });
                    return false;
                }
            } else {
                if (!(rxPermissions.isGranted(Manifest.permission.READ_CALL_LOG) && rxPermissions.isGranted(Manifest.permission.READ_CONTACTS))) {
                    rxPermissions.request(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG)
                            .subscribe(granted -> {
                                if (granted) {
                                    notification.setStatus(true);
                                    mService.registerReceivers();
                                } else {
                                    notification.setStatus(false);
                                }
                                Database.getInstance(mContext).updateNotification(notification);
                                changeCursor(Database.getInstance(mContext).fetchAllNotifications());
                            });
                    return false;
                }

            }
        } else if (notification.getPkgName().contentEquals(MyTools.getDefaultCalendarPackage(view.getContext()))) {
            RxPermissions rxPermissions = new RxPermissions(mActivity);
            // The calendar entry needs only calendar read access.
            if (!rxPermissions.isGranted(Manifest.permission.READ_CALENDAR)) {
                rxPermissions.request(Manifest.permission.READ_CALENDAR)
                        .subscribe(granted -> {
                            if (granted) {
                                notification.setStatus(true);
                                mService.registerReceivers();
                            } else {
                                notification.setStatus(false);
                            }
                            Database.getInstance(mContext).updateNotification(notification);

                            changeCursor(Database.getInstance(mContext).fetchAllNotifications());
                        });
                return false;
            }
        } else if (notification.getPkgName().contains(":")) {
            // The status is saved as enabled before access is known. When the check returns true,
            // the switch handler saves again along with the cloud copy; when it returns false,
            // that second save is skipped.
            notification.setStatus(true);
            Database.getInstance(mContext).updateNotification(notification);
            return Notification.checkNotificationAccess(view.getContext(), mActivity);
        }
        return true;
    }

    /**
     * Bind-time counterpart of the check above: it only looks and never asks. Entries that match
     * no branch, and any exception thrown by the checks, count as permitted, so such rows show
     * their stored status.
     */
    private boolean haveProperPermissions(Notification notification, Context context) {

        try {
            // At bind time, both the SMS entry and the emergency entry need SMS and contacts
            // permissions.
            if (notification.getPkgName().contentEquals(MyTools.getDefaultSMSPackage(context)) || notification.getPkgName().contentEquals("co.renvivex.emergency")) {
                // The double negation is true only when both checks pass.
                return !(!MyTools.checkSMSPermsNotRequest(context) || !MyTools.checkContactsPermsNotRequest(context));
            } else if (notification.getPkgName().contentEquals(MyTools.getDefaultCallPackage(context))) {
                return !(!MyTools.checkPhonePermsNoRequest(context) || !MyTools.checkContactsPermsNotRequest(context));
            } else if (notification.getPkgName().contentEquals(MyTools.getDefaultCalendarPackage(context))) {
                return MyTools.checkPermission(context, Manifest.permission.READ_CALENDAR);
            } else if (notification.getPkgName().contains(":")) {
                return Notification.haveNotificationAccess(context);
            }
        }
        catch (Exception e)
        {
            return true;
        }
        return true;
    }

    /**
     * Any other "co.renvivex" name leaves the icon and label as they were. The emergency entry uses
     * this app's own icon.
     */
    private void setIconAndLabelForDefaults(Context c, ImageView icon, TextView label, String packName, PackageManager pm) throws PackageManager.NameNotFoundException {
        // Matches the full name exactly. The dialer, SMS and calendar entries use bundled mipmap
        // icons and string labels. The emergency icon lookup can throw NameNotFoundException,
        // which the caller catches.
        switch(packName)
        {
            case "co.renvivex.dialer":
                icon.setImageDrawable(ContextCompat.getDrawable(c, R.mipmap.call));
                label.setText(R.string.default_phone_label);
                break;
            case "co.renvivex.sms":
                icon.setImageDrawable(ContextCompat.getDrawable(c, R.mipmap.sms));
                label.setText(R.string.default_sms_label);
                break;
            case "co.renvivex.calendar":
                icon.setImageDrawable(ContextCompat.getDrawable(c, R.mipmap.calendar));
                label.setText(R.string.default_calendar_label);
                break;
            case "co.renvivex.emergency":
                icon.setImageDrawable(pm.getApplicationIcon(c.getPackageName()));
                label.setText(R.string.default_emergency_label);
                break;
        }

    }

    /**
     * Opens the detail screen for this notification, passing only its id under the
     * "renvivex.newactivity.arg.not.id" extra.
     */
    @NonNull
    private View.OnClickListener getDefaultTouchListener(Context c, TextView label, Notification notification, Cursor allTonesCurs, Cursor allNotsCurs) {
        return v -> {
            Timber.d("Layout is clicked");

            Intent intent = new Intent(c, NotificationDetailActivity.class); // object of new Activity
            intent.putExtra("renvivex.newactivity.arg.not.id", notification.getId());
            // NEW_TASK lets a non-Activity context start the screen. SINGLE_TOP reuses the detail
            // screen if it is already on top instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            c.startActivity(intent); // start new activity

        };
    }

    /**
     * Each tap builds a fresh dialog, wires the test and share icons, fills the safe-word field
     * from the stored setting, then shows the dialog.
     */
    private View.OnClickListener getEmergencyTouchListener(Context context, TextView appNameAndNotification, Notification notification) {
        return v -> {

            MaterialDialog dialog = buildEmergencyMaterialDialog(context, appNameAndNotification, notification);
            ImageView playIcon = dialog.findViewById(R.id.play_icon);

            playIcon.setOnClickListener(view -> {

                // A test broadcast is sent only while the global setting is enabled; otherwise a
                // toast says why.
                if (!Database.getInstance(mContext).getSetting().isEnabled()) {
                    MyTools.displayToastMessage(mContext,  "Must be Enabled to Test");
                } else {
                    // Broadcasts a generated message tagged with the emergency package name.
                    MyTools.broadcastMsg("co.renvivex.emergency", IncomingSmsReceiver.generate911SMSMsg("Sonify"), mContext);
                    MyTools.displayToastMessage(mContext, "Testing...");
                }

            });

            ImageView shareIcon = dialog.findViewById(R.id.share_icon);

            final AppCompatEditText text = dialog.findViewById(R.id.safeWord);
            text.setText(Database.getInstance(mContext).getSetting().getSafeWord());
            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyTools.displayToastMessage(mContext, "Sharing");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The share text uses the field's current contents, so an edit is shared even
                    // before Save is pressed.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Hello! My emergency word is " + text.getText().toString() + ".  Any SMS you send me with this word will definitely get my attention");
                    sendIntent.setType("text/plain");
                    Intent shareIntent = Intent.createChooser(sendIntent, "Share your emergency word!");
                    // The chooser is started from mContext, which may not be an Activity, so it
                    // needs its own task.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(shareIntent);
                }
            });
            dialog.show();
        };
    }

    /**
     * Cancel and the negative button both write back the notification, which this dialog does not
     * change. Only Save stores the edited safe word, through persistSetting.
     */
    private MaterialDialog buildEmergencyMaterialDialog(Context c, TextView appNameAndNotification, Notification notification) {

        return new MaterialDialog.Builder(c)
                .title(appNameAndNotification.getText() + " Settings")
                .theme(Theme.LIGHT)
                .customView(R.layout.emergency_notification_details_dialog, true)
                .positiveText(R.string.save)
                .negativeText(android.R.string.cancel)
                .cancelListener(dialog -> {
                    Timber.d("This is cancel button right " + notification.getVolume());
                    Database.getInstance(c).updateNotification(notification);
                })
                .onNegative((dialog, which) -> {
                    Timber.d("This is negative button right " + notification.getVolume());
                    Database.getInstance(c).updateNotification(notification);
                })
                .onPositive((dialog, which) -> {
                    Timber.d("This is save button right");
                    persistSetting(dialog, c);
                })
                .build();
    }

    /**
     * Loads the single settings record, replaces only its safe word with the field's text, and
     * writes the whole record back.
     */
    private void persistSetting(MaterialDialog dialog, Context c) {
        final AppCompatEditText text = dialog.findViewById(R.id.safeWord);
        Setting s = Database.getInstance(c).getSetting();
        s.setSafeWord(text.getText().toString());
        Database.getInstance(c).updateSetting(s);
    }

    /**
     * Copies the dialog's voice message, three checkboxes and tone choice into the notification,
     * then saves it. The tone id comes from the spinner's selected item cast to a Cursor, so the
     * spinner must be backed by a cursor adapter.
     */
    private void persistNotification(@NonNull MaterialDialog dialog, Notification notification, Cursor dataSet, Context c) {
        final Spinner spinner = dialog.findViewById(R.id.toneSelect);
        final AppCompatEditText text = dialog.findViewById(R.id.voiceMsg);
        final AppCompatCheckBox voiceEnable = dialog.findViewById(R.id.voiceEnable);
        final AppCompatCheckBox toneEnable = dialog.findViewById(R.id.toneEnable);
        final AppCompatCheckBox idleOnly = dialog.findViewById(R.id.idleOnly);

        notification.setVoiceMsg(text.getText().toString());
        notification.setToneEnabled(toneEnable.isChecked());
        notification.setVoiceEnabled(voiceEnable.isChecked());
        notification.setIdleOnly(idleOnly.isChecked());

        // Moves dataSet to the row matching the spinner selection.
        dataSet.moveToPosition(spinner.getSelectedItemPosition());
        notification.setToneId(Database.getInstance(c).cursorToTone((Cursor) spinner.getSelectedItem()).getId());

        Database.getInstance(c).updateNotification(notification);
    }

    /**
     * Looks up the four row views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout layout;
        public TextView appNameAndNotification;
        public ImageView appIcon;
        public SwitchCompat statusSwitch;

        public ViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.list_item_layout);
            appNameAndNotification = v.findViewById(R.id.app_label);
            appIcon = v.findViewById(R.id.app_image);
            statusSwitch = v.findViewById(R.id.status_switch);
        }
    }

    /**
     * Wraps the spacer view; it holds no fields because nothing is bound to a footer.
     */
    private class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View v) {
            super(v);
        }
    }

    /**
     * Converts dp to pixels with 160 dpi as the baseline. Example: on a 480 dpi screen, 10 dp
     * gives 10 × 3 = 30 px.
     */
    private double dpToPx(double dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        return dp * (displayMetrics.densityDpi / 160.0);
    }
}
