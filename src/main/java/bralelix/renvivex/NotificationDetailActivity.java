/*
 * Shows and edits the sound settings of one stored Notification, chosen by the id in the launching
 * intent, as a seven-step non-linear vertical stepper form. onCreate loads the record, fills the
 * toolbar from its package string and hands the step titles to the stepper library. The library
 * then calls createStepContentView for each step, and the step builders keep their widgets in
 * fields. The filter switches and the do-not-disturb controls write to the database as soon as
 * they change. Tone, voice, idle and filter-option values are copied from those widgets into the
 * record by persistNotification when sendData runs, and onDestroy then uploads the record unless
 * the delete menu removed it.
 */
package bralelix.renvivex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.renvivex.bralelix.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import ernestoyaquello.com.verticalstepperform.VerticalStepperFormLayout;
import ernestoyaquello.com.verticalstepperform.fragments.BackConfirmationFragment;
import ernestoyaquello.com.verticalstepperform.interfaces.VerticalStepperForm;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.NotificationListener.NotificationParams;
import bralelix.renvivex.Views.SettingsView;
import bralelix.renvivex.controller.OnMasterVolumeChangeListener;
import bralelix.renvivex.controller.SpinnerItemClickListener;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.NotificationApi;
import bralelix.renvivex.tonestore.StoreActivity;

import timber.log.Timber;

/**
 * Acts as the stepper's callback target: createStepContentView builds step views, onStepOpening
 * marks steps done and sendData saves.
 */
public class NotificationDetailActivity extends AppCompatActivity implements VerticalStepperForm{

    /**
     * These indices must match the insertion order of the title map in onCreate, because the
     * library hands back step numbers by position; reordering either one sends steps to the wrong
     * builder in createStepContentView.
     */
    private static final int FILTER_STEP_NUM = 0;
    private static final int TONE_STEP_NUM = 1;
    private static final int VOICE_STEP_NUM = 2;
    private static final int VOLUME_STEP_NUM = 3;
    private static final int IDLE_STEP_NUM     = 4;
    private static final int DISTURB_STEP_NUM = 5;
    private static final int TEST_STEP_NUM = 6;

    private static final String TAG = "NotDetailActivity";
    private ActionBar mActionBar;
    private Spinner mNiceSpinner;
    /**
     * The record being edited, loaded in onCreate; step builders read from it, and listeners
     * change it and write it back.
     */
    Notification mNotification;
    private AppCompatCheckBox mToneEnable;
    private AppCompatCheckBox mVoiceEnable;
    private AppCompatCheckBox mIdleOnly;
    private AppCompatEditText mVoiceMsg;
    private TextView mVoiceAddCallerAction;
    private TextView mVoiceAddMessageAction;
    /**
     * Database id of the record, kept separately because the delete path deletes by this id rather
     * than through the record.
     */
    long mNotificationId;
    private DiscreteSeekBar mVolume;
    private AppCompatSpinner mFilterSpinner;
    private TextView mDescribeText;
    private SwitchCompat mTitleSwitch;
    private SwitchCompat mTextSwitch;
    private EditText mTitleText;
    private EditText mTextText;
    /**
     * Kept from onCreateOptionsMenu so onPrepareOptionsMenu can find the delete item.
     */
    private Menu mActionBarMenu;

    SettingsView mSettingsView;
    /**
     * Cleared on every exit path so confirmBack does not show its dialog a second time.
     */
    private boolean confirmBack = true;
    private MainService mService;
    private boolean mBound;
    private ServiceConnection mServiceConnection;
    /**
     * Set by the delete dialog so onDestroy does not upload a record that is being removed.
     */
    boolean mDeleted;
    /**
     * Created by createVolumeStep and closed by the back paths before the screen finishes.
     */
    private OnMasterVolumeChangeListener mVolumeChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on each creation, so by default a new instance uploads its record when destroyed.
        mDeleted =false;
        // Falls back to -1 when the intent carries no id.
        mNotificationId = getIntent().getLongExtra("renvivex.newactivity.arg.not.id",-1);
        // Every step builder and setupToolbar read this record, so the screen depends on a row
        // existing for the id.
        mNotification = Database.getInstance(getApplicationContext()).getNotificationById(mNotificationId);
        mSettingsView = new SettingsView(this);
        Toolbar toolbar = mSettingsView.getToolbar();
        // The visible name comes from the custom view's own title and icon widgets, which
        // setupToolbar fills, so the toolbar's own title is blanked.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        setupToolbar(actionBar);
        setContentView(mSettingsView);
        int primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.accent);
        int primaryDarkColor = ContextCompat.getColor(getApplicationContext(), R.color.accent);
        // A LinkedHashMap keeps insertion order, so keys become step titles and values become
        // subtitles at the indices of the *_STEP_NUM constants. Two keys resolving to the same
        // text would merge into one entry and shift every later step.
        Map<String,String> map = new LinkedHashMap<>();
        map.put(getString(R.string.notification),"");
        map.put(getString(R.string.enableTone),getString(R.string.tone_subtitle));
        map.put(getString(R.string.enableVoice),getString(R.string.voice_subtitle));
        map.put(getString(R.string.volume),"");
        map.put(getString(R.string.idle),getString(R.string.enableIdle));
        map.put(getString(R.string.DoNotDisturb),getString(R.string.DoNotDisturbSubTitle));
        map.put(getString(R.string.test),"");

        // Keys and values are copied into String arrays of equal length. makeNonLinear lets steps
        // open in any order, and the bottom navigation is turned off.
        VerticalStepperFormLayout.Builder
                .newInstance(mSettingsView.getStepperForm(),
                        Arrays.copyOf(map.keySet().toArray(),map.keySet().toArray().length,String[].class), this, this)
                .showVerticalLineWhenStepsAreCollapsed(true)
                .primaryColor(primaryColor)
                .makeNonLinear(true)
                .stepsSubtitles(Arrays.copyOf(map.values().toArray(),map.values().toArray().length,String[].class))
                .stepSubtitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black))
                .primaryDarkColor(primaryDarkColor).buttonHorizontalPadding(16)
                .submitText("Save")
                .displayBottomNavigation(false)
                .init();
    }

    /**
     * Fills the custom toolbar icon and title from the stored package string. It reads the record
     * again by id instead of using mNotification, and any NameNotFoundException is printed and
     * leaves the toolbar as it was.
     */
    private void setupToolbar(ActionBar actionBar) {
        if (actionBar != null) {
            //set up back button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The stored package string takes one of three forms: a built-in "co.renvivex..." entry, a
        // filter "package:title[:text]", or a plain package name.
        Notification notification = Database.getInstance(getApplicationContext()).getNotificationById(mNotificationId);
        String pkgName = notification.getPkgName();
        PackageManager pm = getApplicationContext().getPackageManager();
        //if Custom set image to default -- toolbar package format: fullpkg:title:body
        if (pkgName.contains("co.renvivex")) {
            try {
                setIconAndLabelForDefaults(getApplicationContext(), actionBar, pkgName, pm);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (pkgName.contains(":")) {
            //use package + title
            String[] toolbarPkgValues = pkgName.split(":");
            String pkg = toolbarPkgValues[0];
            String title = "";
            try {
                title = toolbarPkgValues[1];
            } catch (Exception e){
            }
            // An empty title shows the app label alone, with or without the special package.
            if (MyTools.isNullOrEmpty(title)) {
                if (actionBar != null) {
                    try {
                        mSettingsView.getToolbarIcon().setImageDrawable(pm.getApplicationIcon(pkg));
                        if (pkg.contains(getApplicationContext().getString(R.string.whatsapp_package)))
                            mSettingsView.getToolbarTitle().setText(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
                        else
                            mSettingsView.getToolbarTitle().setText(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Only reached when actionBar is non-null, even though the widgets set here belong
                // to the custom view.
                if (actionBar != null) {
                    try {
                        mSettingsView.getToolbarIcon().setImageDrawable(pm.getApplicationIcon(pkg));
                        // Packages matching R.string.whatsapp_package join label and title with a
                        // space; all others use ": ", so app "Chat" with title "Bob" shows "Chat:
                        // Bob".
                        if (pkg.contains(getApplicationContext().getString(R.string.whatsapp_package)))
                            mSettingsView.getToolbarTitle().setText(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)) + " " + title);
                        else
                            mSettingsView.getToolbarTitle().setText(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)) + ": " + title);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // use just package
            if (actionBar != null) {
                try {
                    mSettingsView.getToolbarIcon().setImageDrawable(pm.getApplicationIcon(pkgName));
                    mSettingsView.getToolbarTitle().setText(pm.getApplicationLabel(pm.getApplicationInfo(pkgName, 0)));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps the built-in pseudo-packages to bundled icons and label strings. The emergency entry
     * uses this app's own launcher icon, and only that lookup can throw; a string matching no case
     * leaves the toolbar unchanged.
     */
    private void setIconAndLabelForDefaults(Context context, ActionBar actionBar, String pkgName, PackageManager pm) throws PackageManager.NameNotFoundException {
        switch (pkgName) {
            case "co.renvivex.dialer": {
                mSettingsView.getToolbarIcon().setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.call));
                mSettingsView.getToolbarTitle().setText(R.string.default_phone_label);
                break;
            }
            case "co.renvivex.sms": {
                mSettingsView.getToolbarIcon().setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.sms));
                mSettingsView.getToolbarTitle().setText(R.string.default_sms_label);
                break;
            }
            case "co.renvivex.calendar": {
                mSettingsView.getToolbarIcon().setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.calendar));
                mSettingsView.getToolbarTitle().setText(R.string.default_calendar_label);
                break;
            }
            case "co.renvivex.emergency":
                mSettingsView.getToolbarIcon().setImageDrawable(pm.getApplicationIcon(context.getPackageName()));
                mSettingsView.getToolbarTitle().setText(R.string.default_emergency_label);
                break;
        }
    }

    /**
     * Returns the label string for the dialer, sms and calendar entries and null for any other
     * string, the emergency entry included; updateDescribeText formats with whatever this returns.
     */
    private String getAppNameForDefault(String pkgName) {
        String appName = null;
        switch (pkgName) {
            case "co.renvivex.dialer": {
                appName = getString(R.string.default_phone_label);
                break;
            }
            case "co.renvivex.sms": {
                appName = getString(R.string.default_sms_label);
                break;
            }
            case "co.renvivex.calendar": {
                appName = getString(R.string.default_calendar_label);
                break;
            }
        }
        return appName;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Uploads the record in the background as the activity goes away, unless mDeleted is set. The
     * database lookup first checks that the row still exists. The returned Disposable is dropped,
     * so the upload keeps running after the activity ends.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onDestroy() {
        if(!mDeleted) {
            // The lookup and the cloud call run on Schedulers.io(), so onDestroy does not wait for
            // them. An exception is wrapped and passed to onError, which Timber logs.
            Single.create(emitter -> {
                try {
                    if(Database.getInstance(getApplicationContext()).getNotificationById(mNotification.getId())!=null) {
                        NotificationApi.getInstance(getApplicationContext(),
                                AuthManager.getInstance(getApplicationContext()).getCredentialSynchronous())
                                .persistToCloud(mNotification);
                        Timber.d("onDestroy: running");
                        emitter.onSuccess(new Object());
                    }
                } catch (Exception e) {
                    emitter.onError(new Throwable(e));
                }
            }).subscribeOn(Schedulers.io())
                    .doOnError(Timber::e)
                    .subscribe(o -> Timber.d("accept: Success"), Timber::e);
        }
        super.onDestroy();
    }

    /**
     * The toolbar up button goes through onBackPressed, so leaving by the toolbar saves the same
     * way as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                //this is the toolbar home button selections
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the stepper library with a step index; an index outside the seven constants
     * returns null.
     */
    @Override
    public View createStepContentView(int stepNumber) {

        View view = null;
        switch (stepNumber) {
            case FILTER_STEP_NUM:
                view = createFilterStep();
                break;
            case TONE_STEP_NUM:
                view = createToneStep();
                break;
            case VOICE_STEP_NUM:
                view =  createVoiceStep();
                break;
            case VOLUME_STEP_NUM:
                view = createVolumeStep();
                break;
            case IDLE_STEP_NUM:
                view = createIdleStep();
                break;
            case DISTURB_STEP_NUM:
                view = createDisturbStep();
                break;
            case TEST_STEP_NUM:
                view = createTestStep();
                break;
        }
        return view;
    }

    /**
     * Builds the do-not-disturb step. The checkbox and both time labels write their changes to the
     * database on an io thread immediately, without waiting for sendData.
     */
    private View createDisturbStep() {
        View view = getLayoutInflater().inflate(R.layout.layout_do_not_disturb, null, false);
        final TextView startTimeText = view.findViewById(R.id.text_begin_time);
        final TextView endTimeText = view.findViewById(R.id.text_end_time);
        AppCompatCheckBox enableCheckBox = view.findViewById(R.id.enable_donotdisturb);

        //initialize times
        if (!MyTools.isNullOrEmpty(mNotification.getStartTimeDND()) && !MyTools.isNullOrEmpty(mNotification.getEndTimeDND())){
            enableCheckBox.setChecked(mNotification.isDoNotDisturbEnabled());
            Time startTimeWithZone = new Time();
            Time endTimeWithZone = new Time();
            startTimeWithZone.parse3339(mNotification.getStartTimeDND());
            startTimeWithZone.switchTimezone(Time.getCurrentTimezone());
            endTimeWithZone.parse3339(mNotification.getEndTimeDND());
            endTimeWithZone.switchTimezone(Time.getCurrentTimezone());
            startTimeText.setText(formatTime(startTimeWithZone.hour, startTimeWithZone.minute));
            endTimeText.setText(formatTime(endTimeWithZone.hour, endTimeWithZone.minute));
        }

        // The listener is attached after the initial setChecked, so loading the saved state does
        // not write it straight back.
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is set and saved on Schedulers.io(), and the click handler returns at
                // once.
                Single.create(new SingleOnSubscribe<Object>() {
                    @Override
                    public void subscribe(SingleEmitter<Object> emitter) throws Exception {
                        mNotification.setDoNotDisturbEnabled(isChecked);
                        mNotification.persist(getApplicationContext());
                    }
                }).subscribeOn(Schedulers.io()).subscribe();
            }
        });

        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The false argument asks the picker for 12-hour mode, matching the AM/PM text
                // that formatTime produces.
                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                     @Override
                     public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                         startTimeText.setText(formatTime(hourOfDay, minute));

                         Single.create(new SingleOnSubscribe<Object>() {
                             @Override
                             public void subscribe(SingleEmitter<Object> emitter) throws Exception {
                                 // Only hour and minute are set on a new Time before
                                 // format3339(false) writes a full date-time string. The readers
                                 // in this class use just its hour and minute.
                                 Time startTime = new Time();
                                 startTime.switchTimezone(Time.getCurrentTimezone());
                                 startTime.minute = minute;
                                 startTime.hour = hourOfDay;
                                 String startTimeInfo = startTime.format3339(false);
                                 mNotification.setStartTimeDND(startTimeInfo);
                                 mNotification.persist(getApplicationContext());
                             }
                         }).subscribeOn(Schedulers.io()).subscribe();
                     }
                }, false);
                tpd.show(NotificationDetailActivity.this.getSupportFragmentManager(), "Do Not Disturb Start Time");
            }
        });

         // Mirrors the start-time handler but writes the end time through setEndTimeDND.
         endTimeText.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                     @Override
                     public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                         endTimeText.setText(formatTime(hourOfDay, minute));

                         Single.create(emitter -> {
                             Time endTime = new Time();
                             endTime.switchTimezone(Time.getCurrentTimezone());
                             endTime.minute = minute;
                             endTime.hour = hourOfDay;
                             String endTimeInfo = endTime.format3339(false);
                             mNotification.setEndTimeDND(endTimeInfo);
                             mNotification.persist(getApplicationContext());
                         }).subscribeOn(Schedulers.io()).subscribe();
                     }
                 }, false);
                 tpd.show(NotificationDetailActivity.this.getSupportFragmentManager(), "Do Not Disturb Start Time");
             }
         });

        return view;
    }

    /**
     * Converts 24-hour values to 12-hour text: hour 0 and minute 5 give "12:05 AM", 12 and 30 give
     * "12:30 PM", and 15 and 7 give "3:07 PM". The minute is zero-padded to two digits.
     */
    final String formatTime(int hour, int minute) {
        String ampm = hour < 12 ? "AM" : "PM";
        hour = ((hour == 12 || hour == 0) ? 12 : hour % 12);
        return String.valueOf(hour) + ":" + String.format("%02d", minute) + " " + ampm;
    }

    /**
     * Builds the filter step from the record's package string. The title and text parts become
     * pre-filled fields with switches, and turning a switch rebuilds the string, saves it
     * immediately and refreshes the description.
     */
    private View createFilterStep() {
        View view =getLayoutInflater().inflate(R.layout.filter_view2, null, false);
        mTitleSwitch = view.findViewById(R.id.titleSwitch);
        mTextSwitch = view.findViewById(R.id.textSwitch);
        mDescribeText = view.findViewById(R.id.describeText);
        mTitleText = view.findViewById(R.id.titleText);
        mTextText = view.findViewById(R.id.textText);
        //setupFilterSpinner
        mFilterSpinner = view.findViewById(R.id.filterSelect);
        setupFilterSpinner(view);
        NotificationListener.NotificationParams notParams = getNotificationParams(mNotification.getPkgName());
        // The title and text controls only appear when that part of the stored string is
        // non-empty, so a plain package offers no switches. A shown switch always starts on.
        if(!MyTools.isNullOrEmpty(notParams.getTitle())) {
            mTitleText.setText(notParams.getTitle());
            mTitleText.setVisibility(View.VISIBLE);
            mTitleSwitch.setChecked(!MyTools.isNullOrEmpty(notParams.getTitle()));
            mTitleSwitch.setVisibility(View.VISIBLE);
        } else {
            mTitleText.setVisibility(View.GONE);
            mTitleSwitch.setVisibility(View.GONE);
        }
        if(!MyTools.isNullOrEmpty(notParams.getText())) {
            mTextText.setText(notParams.getText());
            mTextText.setVisibility(View.VISIBLE);
            mTextSwitch.setChecked(!MyTools.isNullOrEmpty(notParams.getText()));
            mTextSwitch.setVisibility(View.VISIBLE);
        } else {
            mTextText.setVisibility(View.GONE);
            mTextSwitch.setVisibility(View.GONE);
        }
        // For packages matching R.string.whatsapp_package, all four controls are hidden whatever
        // parts the string holds.
        if (notParams.getPackageName().contains(getApplicationContext().getString(R.string.whatsapp_package))) {
            //if whatsapp package hide switches and title/text fields
            mTextSwitch.setVisibility(View.GONE);
            mTitleSwitch.setVisibility(View.GONE);
            mTextText.setVisibility(View.GONE);
            mTitleText.setVisibility(View.GONE);
        }
        updateDescribeText(notParams);
        final String text = notParams.getText();
        final String finalPkgName = notParams.getPackageName();
        // The text part comes from the value captured when the step was built, not from the text
        // field. With the title off and the text on, the result is "pkg: :text", where a space
        // holds the title position.
        mTitleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // With package "p", title field "A" and captured text "B": title on and text on gives
            // "p:A:B", title on and text off gives "p:A: ", title off and text on gives "p: :B",
            // and both off leaves plain "p". The trailing or middle space keeps an empty slot that
            // survives String.split.
            String filter = finalPkgName;
            if(!isChecked) {
                if(mTextSwitch.isChecked()) {
                    filter = filter + ": :" + text;
                }
            } else {
                if(!mTextSwitch.isChecked()) {
                    filter = filter + ":" + mTitleText.getText().toString() + ": ";
                } else {
                    filter = filter + ":" + mTitleText.getText().toString() + ":" + text;
                }
            }
            // The new string is written through updateNotification before the description is
            // refreshed from it.
            mNotification.setPkgName(filter);
            Database.getInstance(getApplicationContext()).updateNotification(mNotification);
            NotificationParams notificationParams = getNotificationParams(filter);
            updateDescribeText(notificationParams);
        });

        // Captured once when the step is built, so the text switch listener always uses the
        // original title rather than the title field.
        final String finalTitle = notParams.getTitle();

        mTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the title listener, turning both switches off here gives "p: : " instead
                // of plain "p". The text part comes from the text field, and the title from the
                // value captured at build time.
                String filter;
                if(!isChecked) {
                    if(!mTitleSwitch.isChecked()) {
                        filter = finalPkgName + ": : " ;
                    } else {
                        filter = finalPkgName + ":" + finalTitle + ": ";
                    }
                } else {
                    if(!mTitleSwitch.isChecked()) {
                        filter = finalPkgName + ": :" + mTextText.getText().toString();
                    } else {
                        filter = finalPkgName + ":" + finalTitle + ":" + mTextText.getText().toString();
                    }
                }
                mNotification.setPkgName(filter);
                NotificationParams notificationParams = getNotificationParams(filter);
                updateDescribeText(notificationParams);
                Database.getInstance(getApplicationContext()).updateNotification(mNotification);
            }
        });

        //handle default phone & sms
        if(!MyTools.isNullOrEmpty(mNotification.getPkgName())) {
            if ((mNotification.getPkgName().contentEquals(MyTools.getDefaultCallPackage(getApplicationContext()))) ||
                    (mNotification.getPkgName().contentEquals(MyTools.getDefaultSMSPackage(getApplicationContext())))) {
                String desc = mDescribeText.getText().toString();
                desc = desc.concat(" " + getString(R.string.from));
                mDescribeText.setText(desc);
                mFilterSpinner.setVisibility(View.VISIBLE);
                mFilterSpinner.setSelection(mNotification.getFilterOption().ordinal());
            }
        }

        return view;
    }

    /**
     * Adds labels in enum declaration order, so spinner position equals ordinal, which
     * persistNotification relies on through values()[position]. A constant with no case is logged
     * and skipped, and that would shift every later position.
     */
    private void setupFilterSpinner(View view) {
        final Notification.filter[] filters = Notification.filter.values();
        List<String> filterList = new ArrayList<String>(filters.length);

        for (Notification.filter filter : filters) {
            switch (filter) {
                case ALL:
                    filterList.add(getString(R.string.filter_all_text));
                    break;
                case FAVORITES_ONLY:
                    filterList.add(getString(R.string.filter_favorites_text));
                    break;
                case MY_CONTACTS:
                    filterList.add(getString(R.string.filter_contacts_text));
                    break;
                default:
                    Timber.e("I don't have a case for: " + filter);
                    break;
            }
        }
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, android.R.id.text1, filterList);
        stringArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFilterSpinner.setAdapter(stringArrayAdapter);
    }

    /**
     * Splits a "pkg:title:text" string on colons: "p:A:B" gives package p, title A and text B, and
     * "p" alone sets only the package. Trailing empty parts are dropped, so "p:A:" has no text,
     * and parts after the third are ignored.
     */
    @NonNull
    private NotificationParams getNotificationParams(String pkgName) {
        //parse packageNameString
        NotificationParams notParams = new NotificationParams();
        if(pkgName.contains(":")){
            final String[] split = pkgName.split(":");
            notParams.setPackageName(split[0]);
            if(split.length>1) {
                notParams.setTitle(split[1]);
            }
            if(split.length>2) {
                notParams.setText(split[2]);
            }
        } else {
            notParams.setPackageName(pkgName);
        }
        return notParams;
    }

    /**
     * Chooses the description wording by which parts are non-empty. A match on
     * R.string.whatsapp_package comes first and uses the no-filter wording with the title
     * appended. Otherwise both parts use the two-filter string (text before title), one part uses
     * the one-filter string, and none uses the plain one.
     */
    private void updateDescribeText(NotificationParams notParams ) {
        PackageManager pm = getApplicationContext().getPackageManager();
        // If the label lookup throws NameNotFoundException, the previous description, size and
        // font stay as they were.
        try {
            String appName;
            if(notParams.getPackageName().contains("co.renvivex"))
                appName = getAppNameForDefault(notParams.getPackageName());
            else
                appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(notParams.getPackageName(), 0));
            Resources res = getResources();
            String descString =
                    (notParams.getPackageName().contains(getApplicationContext().getString(R.string.whatsapp_package)) ?
                        res.getString(R.string.description_no_filters, appName + " " + notParams.getTitle()) :
                        (!MyTools.isNullOrEmpty(notParams.getTitle()) && !MyTools.isNullOrEmpty(notParams.getText()) ?
                                res.getString(R.string.description_two_filter, appName, notParams.getText(), notParams.getTitle()) :
                                (!MyTools.isNullOrEmpty(notParams.getTitle()) ?
                                        res.getString(R.string.description_one_filter, appName, notParams.getTitle()) :
                                        (!MyTools.isNullOrEmpty(notParams.getText()) ?
                                                res.getString(R.string.description_one_filter, appName, notParams.getText()) :
                                                res.getString(R.string.description_no_filters, appName)
                                        )
                                )
                        )
                    );
            mDescribeText.setText(descString);
            // Size and font are set again on every refresh, not only when the step is built.
            mDescribeText.setTextSize(20);
            Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans);
            mDescribeText.setTypeface(typeface);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is kept in a field because onPrepareOptionsMenu looks up the delete
        // item through it.
        getMenuInflater().inflate(R.menu.notification_detail, menu);
        mActionBarMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Offers delete for every package except the default calendar, call and SMS packages
        // reported by MyTools.
        MenuItem deleteItem = mActionBarMenu.findItem(R.id.action_delete);
        //default calendar, call and SMS notifications cannot be deleted
        if(!mNotification.getPkgName().contentEquals(MyTools.getDefaultCalendarPackage(getApplicationContext())) &&
                !mNotification.getPkgName().contentEquals(MyTools.getDefaultCallPackage(getApplicationContext())) &&
                !mNotification.getPkgName().contentEquals(MyTools.getDefaultSMSPackage(getApplicationContext()))){
            deleteItem.setVisible(true);
            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    setUpDialog().show();
                    return true;
                }

                // The dialog's body repeats the toolbar title that setupToolbar produced, so the
                // user sees which entry is being removed.
                private MaterialDialog setUpDialog() {
                    return new MaterialDialog.Builder(NotificationDetailActivity.this)
                            .title(getString(R.string.menu_delete) + " " + getString(R.string.notification))
                            .content(mSettingsView.getToolbarTitle().getText())
                            .theme(Theme.LIGHT)
                            .typeface(ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans),ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans))
                            .positiveText(R.string.delete)
                            .negativeText(android.R.string.cancel)
                            .cancelListener(dialog -> Timber.d("Cancel"))
                            .onNegative((dialog1, which) -> Timber.d("onClick: cancel"))
                            .onPositive((dialog1, which) -> {
                                Timber.d("Delete");
                                // Set before the background work starts, so onDestroy, which
                                // follows finish, skips the cloud upload.
                                mDeleted = true;
                                MyTools.showSnack(mSettingsView, getString(R.string.menu_delete) + "...");

                                Single.create((SingleEmitter<Boolean> emitter) -> {
                                    try {
                                        // The non-short-circuit & runs both the cloud removal and
                                        // the local delete even when the first returns false, and
                                        // the result is true only when both succeed. Any exception
                                        // reports false instead of an error.
                                        emitter.onSuccess(
                                                NotificationApi.getInstance(getApplicationContext(),
                                                        AuthManager.getInstance(getApplicationContext()).getCredentialSynchronous())
                                                        .removeFromCloud(mNotification) &
                                                        Database.getInstance(getApplicationContext()).deleteNotificationById(mNotificationId)
                                        );
                                    } catch (Exception e) {
                                        emitter.onSuccess(false);
                                    }
                                }).subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(b -> {
                                            // On false the local row is deleted again by id. In
                                            // both outcomes a local broadcast tells listeners that
                                            // the notifications changed, and the screen closes.
                                            if(b){
                                                Timber.d("onClick: Success");
                                            } else {
                                                Timber.e("setUpDialog: Failed!");
                                                Database.getInstance(getApplicationContext()).deleteNotificationById(mNotificationId);
                                            }
                                            Intent intent = new Intent("renvivex.bralelix.notificationsUpdated");
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            NotificationDetailActivity.this.finish();
                                        });
                            })
                            .build();
                }
            });
        } else {
            deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Copies widget state into the given record and writes it with updateNotification. It reads
     * fields set by the tone, voice, idle and filter step builders, so those views must exist
     * before this runs; do-not-disturb, volume and the filter string are not touched here.
     */
    private void persistNotification(Notification notification) {
        notification.setVoiceMsg(mVoiceMsg.getText().toString());
        notification.setToneEnabled(mToneEnable.isChecked());
        notification.setVoiceEnabled(mVoiceEnable.isChecked());
        notification.setIdleOnly(mIdleOnly.isChecked());
        // The tone id is the cursor adapter's row id for the selected position.
        notification.setToneId(mNiceSpinner.getAdapter().getItemId(mNiceSpinner.getSelectedItemPosition()));
        // Position is turned into the enum by ordinal; see setupFilterSpinner for why the two line
        // up.
        notification.setFilterOption(Notification.filter.values()[mFilterSpinner.getSelectedItemPosition()]);
        Database.getInstance(getApplicationContext()).updateNotification(notification);
    }

    /**
     * Builds the test step: the play icon saves the current settings, then sends a sample message
     * for the record's package through MyTools.
     */
    private View createTestStep() {
        View view = getLayoutInflater().inflate(R.layout.test_step, null, false);
        ImageView play = view.findViewById(R.id.play_icon);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current widget values go into a copy, which is then written to the database;
                // mNotification's own fields are left as they were.
                Notification notification = new Notification(mNotification);
                persistNotification(notification);
                // Testing is refused with a snackbar unless the service's observable state is
                // enabled.
                if(MainService.isEnabled.getState() != EnableObservable.SONOFYSTATE.enabled) {
                    MyTools.showSnack(view, "Must be Enabled to Test");
                } else {
                    // The default calendar package gets the calendar_text_min wording, and every
                    // other package a fixed sample string.
                    if (mNotification.getPkgName().contentEquals(MyTools.getDefaultCalendarPackage(getApplicationContext())))
                        MyTools.broadcastMsg(mNotification.getPkgName(), getString(R.string.calendar_text_min, "Sonify", 5), getApplicationContext());
                    else
                        MyTools.broadcastMsg(mNotification.getPkgName(), "Sonify", getApplicationContext());
                    MyTools.showSnack(view, "Testing...");
                }
            }
        });
        return view;
    }

    private View createIdleStep() {
        View view = getLayoutInflater().inflate(R.layout.idle_step, null, false);
        mIdleOnly = view.findViewById(R.id.idleOnly);
        mIdleOnly.setChecked(mNotification.isIdleOnly());
        return view;
    }

    /**
     * The id is passed under the key onCreate reads, as the screen has nothing to show without it.
     */
    public static void startNotificationDetailActivity(Context context, long id) {
        final Intent intent = new Intent(context, NotificationDetailActivity.class);
        intent.putExtra("renvivex.newactivity.arg.not.id", id);
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity, such as a service
        // or the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Builds the volume step. The slider starts at the stored volume cast to int, and
     * OnMasterVolumeChangeListener receives the record, the slider, an anchor layout and the
     * service's controller.
     */
    private  View createVolumeStep(){
        View view = getLayoutInflater().inflate(R.layout.volume_step, null, false);
        mVolume = view.findViewById(R.id.volumeSlider);
        mVolume.setProgress((int)mNotification.getVolume());

        //setup seekbarVolumeControl
        RelativeLayout anchor = view.findViewById(R.id.seekBarAnchor);

        mVolumeChangeListener = new OnMasterVolumeChangeListener(mNotification, getApplicationContext(), mVolume, MainService.getUpnpServiceController(getApplicationContext()));
        mVolumeChangeListener.setAnchor(anchor);
        mVolume.setOnProgressChangeListener(mVolumeChangeListener);
        return view;
    }


    /**
     * Builds the voice step. The two link texts each append a space and a keyword string to the
     * message field; the values are saved later by persistNotification.
     */
    private View createVoiceStep() {
        View view = getLayoutInflater().inflate(R.layout.voice_step, null, false);
        mVoiceMsg = view.findViewById(R.id.voiceMsg);
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans);
        mVoiceMsg.setTypeface(typeface);
        mVoiceAddCallerAction = view.findViewById(R.id.AddNameText);
        mVoiceAddMessageAction = view.findViewById(R.id.AddMsgText);
        mVoiceMsg.setText(mNotification.getVoiceMsg());
        mVoiceEnable = view.findViewById(R.id.voiceEnable);
        mVoiceEnable.setChecked(mNotification.isVoiceEnabled());
        mVoiceAddCallerAction.setOnClickListener(action -> mVoiceMsg.setText(mVoiceMsg.getText().toString() + " " + getString(R.string.caller_name_keyword)));
        mVoiceAddMessageAction.setOnClickListener(action -> mVoiceMsg.setText(mVoiceMsg.getText().toString() + " " + getString(R.string.msg_keyword)));

        // The caller-name link stays only for the default call and SMS packages and for packages
        // containing R.string.whatsapp_package.
        if (!mNotification.getPkgName().contentEquals(MyTools.getDefaultCallPackage(getApplicationContext())) &&
            !mNotification.getPkgName().contentEquals(MyTools.getDefaultSMSPackage(getApplicationContext())) &&
            !(mNotification.getPkgName().contains(getApplicationContext().getString(R.string.whatsapp_package))))
            mVoiceAddCallerAction.setVisibility(View.GONE);

        // Built as the special package, a colon and the messages string, so only that exact
        // filtered entry keeps the message link alongside default SMS.
        String whatsappMessagesPackage = getApplicationContext().getString(R.string.whatsapp_package) +":"+ getApplicationContext().getString(R.string.messages);
        if(!mNotification.getPkgName().contentEquals(MyTools.getDefaultSMSPackage(getApplicationContext())) &&
                !(mNotification.getPkgName().contentEquals(whatsappMessagesPackage)))
            mVoiceAddMessageAction.setVisibility(View.GONE);

        return view;
    }

    /**
     * Builds the tone step; the spinner contents and the starting selection come from
     * setUpToneSpinner.
     */
    private View createToneStep() {
        View view = getLayoutInflater().inflate(R.layout.tone_step, null, false);
        mNiceSpinner = view.findViewById(R.id.toneSelect);
        mToneEnable = view.findViewById(R.id.toneEnable);
        setUpToneSpinner(view, mNiceSpinner);
        mToneEnable.setChecked(mNotification.isToneEnabled());
        return view;
    }

    /**
     * Fills the tone spinner with every tone row plus one extra footer row at the end. Choosing
     * the footer opens the tone store and closes this screen.
     */
    private void setUpToneSpinner(View view, Spinner niceSpinner) {

        final Cursor cursor = Database.getInstance(getApplicationContext()).fetchAllTones();

        final int layoutId = android.R.id.text1;
        final int[] to = new int[]{layoutId};

        final String[] from = new String[]{"tone_name"};

        //the extra last item is a footer that opens the tone store
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                view.getContext(),
                android.R.layout.simple_spinner_item,
                cursor,
                from,
                to
        ) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final View v;
                // The last position is the footer, which gets its own layout instead of a cursor
                // row.
                if (position == getCount() - 1) {
                    v = NotificationDetailActivity.this.getLayoutInflater().inflate(R.layout.tone_footer, parent, false);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoreActivity.launchActivity(v.getContext(), Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            NotificationDetailActivity.this.finish();
                        }
                    });
                } else {
                    v = super.getDropDownView(position, null, parent);
                }
                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // The footer position has no cursor row, so binding is skipped once the cursor has
                // moved past its last row.
                if (!cursor.isAfterLast())
                    super.bindView(view, context, cursor);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // When the spinner is closed, the footer position, which equals the cursor's row
                // count, shows an empty TextView.
                return position == getCursor().getCount() ? new TextView(getApplicationContext()) : super.getView(position, convertView, parent);
            }

            @Override
            public int getCount() {
                // One more than the cursor's rows, to make room for the footer; a null cursor
                // gives zero.
                return cursor != null ? (cursor.getCount() + 1) : 0;
            }
        };
        cursor.moveToFirst();
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        niceSpinner.setAdapter(adapter);
        // With no tone chosen (id -1), the row whose name equals R.string.SMS_tone is selected;
        // otherwise the row whose _id matches the stored id. If nothing matches, the spinner keeps
        // its default first position.
        if (mNotification.getToneId() == -1) {
            while (cursor.moveToNext()) {
                if (MyTools.getStringByColumnName(cursor, "tone_name").contentEquals(getApplicationContext().getString(R.string.SMS_tone)))
                    niceSpinner.setSelection(cursor.getPosition());
            }
        } else {
            cursor.moveToFirst();
            long id = mNotification.getToneId();
            while(cursor.moveToNext()) {
                if(MyTools.getLongByColumnName(cursor, "_id")==id) {
                    niceSpinner.setSelection(cursor.getPosition());
                }
            }
        }
        // The listener is attached after the initial selection is set.
        niceSpinner.setOnItemSelectedListener(new SpinnerItemClickListener());
    }


    /**
     * The tone, voice, volume, idle and test steps are marked completed as soon as they open. The
     * filter and do-not-disturb steps are left as the library leaves them.
     */
    @Override
    public void onStepOpening(int stepNumber) {

        switch (stepNumber) {
            case TEST_STEP_NUM:
            case TONE_STEP_NUM:
            case VOICE_STEP_NUM:
            case VOLUME_STEP_NUM:
            case IDLE_STEP_NUM:
                mSettingsView.getStepperForm().setStepAsCompleted(stepNumber);
                break;
        }
    }

    /**
     * Called by the library on submit and by noConfirmBack. It writes the widget state into
     * mNotification, and onDestroy later uploads that state.
     */
    @Override
    public void sendData() {
        MyTools.showSnack(mSettingsView, "Notification saved");
        persistNotification(mNotification);
        finish();
    }

    /**
     * Back always saves without asking, through noConfirmBack.
     */
    @Override
    public void onBackPressed() {
        noConfirmBack();
    }

    /**
     * Saves through sendData, which already calls finish, then closes the volume listener.
     */
    private void noConfirmBack(){
        confirmBack = false;
        sendData();
        mVolumeChangeListener.close();
        finish();
    }
    /**
     * Asks only when confirmBack is still set and some step is completed. The confirm choice
     * closes without saving, and the other choice saves first; both close the volume listener.
     */
    private void confirmBack() {

        if (confirmBack && mSettingsView.getStepperForm().isAnyStepCompleted()) {
            final BackConfirmationFragment backConfirmationFragment = new BackConfirmationFragment();
            backConfirmationFragment.setOnConfirmBack(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    confirmBack = false;
                    mVolumeChangeListener.close();
                    finish();
                }
            });
            backConfirmationFragment.setOnNotConfirmBack(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    confirmBack = false;
                    sendData();
                    mVolumeChangeListener.close();
                    finish();
                }
            });

            backConfirmationFragment.show(getSupportFragmentManager(), null);
        } else {
            confirmBack = false;
            finish();
        }
    }

    /**
     * SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one, and this
     * screen then closes.
     */
    private void startMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Works like startNotificationDetailActivity but with flags chosen by the caller. A null id
     * leaves onCreate with its -1 fallback.
     */
    public static void launchActivity(Context context,Long id, int flags) {
        Intent intent = new Intent(context, NotificationDetailActivity.class);
        intent.putExtra("renvivex.newactivity.arg.not.id",id);
        intent.setFlags(flags);
        context.startActivity(intent);
    }

}
