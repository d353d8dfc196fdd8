/*
 * Builds the app's navigation drawer menu from a map of item labels to icon resources and runs the
 * matching action when a row is tapped. The constructor fixes row order into a key array that
 * getView indexes by position. Taps can open the shop, phone-home, billing or share screens, pin a
 * widget, or open feedback and voice-settings dialogs. Network checks and feedback sending run off
 * the main thread through RxJava or a listening executor, and their results come back to the main
 * thread before any snackbar or screen launch. The voice dialog stores the tone choice in the
 * database and voice gender and speech rate in shared preferences.
 */
package bralelix.renvivex.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import co.renvivex.bralelix.R;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.microsoft.appcenter.analytics.Analytics;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MainThreadExecutor;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.networkRequests.AnalyticsApi;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.phonehome.PhoneHomeActivity;
import bralelix.renvivex.tonestore.StoreActivity;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;
import bralelix.renvivex.widget.NoticeAppWidgetProvider;

import timber.log.Timber;

/**
 * Array adapter whose rows come from itemsMap and orderedKeyArray rather than from the
 * ArrayAdapter's own backing list, which stays empty.
 */
public class NavDrawerListAdapter extends ArrayAdapter<String> {

    private final Context context;
    private static final String TAG = "NavDrawerListAdapter";

    /**
     * Milliseconds the feedback dialog stays open after a successful send, so the "sent" snackbar
     * can be seen before it closes.
     */
    private static final int FEEDBACK_CLOSE_DELAY = 2000;
    private Map<String, Integer> itemsMap;
    /**
     * Item labels in display order; index i is the label shown at list position i.
     */
    private String[] orderedKeyArray;

    public NavDrawerListAdapter(Context context, Map<String, Integer> itemsMap) {
        super(context, R.layout.nav_drawer_list_item);

        Timber.d("# of items: "+itemsMap.size());
        // Sized from the same key set that getCount later measures, so every position getCount
        // reports has a label.
        orderedKeyArray = new String[itemsMap.keySet().size()];

        this.context = context;
        this.itemsMap = itemsMap;

        int i = 0;
        //dirty way to make array of keys from map to make list ordered
        for(String key: itemsMap.keySet()) {
            orderedKeyArray[i++] = key;
        }
    }

    @Override
    public int getCount() {
        // Equals orderedKeyArray.length because both come from the same map at construction.
        return itemsMap.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view is ignored, so each row gets
        // its own listener bound to its own label.
        View itemView = View.inflate(context, R.layout.nav_drawer_list_item, null);
        TextView nameTv = itemView.findViewById(R.id.Itemname);
        ImageView iconImg = itemView.findViewById(R.id.icon);

        final String itemName = orderedKeyArray[i];
        nameTv.setText(orderedKeyArray[i]);
        // The map value is unboxed to an int drawable resource id for the icon.
        iconImg.setImageResource(itemsMap.get(orderedKeyArray[i]));

        itemView.setOnClickListener((View v) -> {
                // Actions are chosen by comparing the row label with localized string resources,
                // so a label must match one of these strings exactly; a label that matches none
                // does nothing on tap.
                if(itemName.contentEquals(context.getString(R.string.shopnav))) {
                    launchShop(v);
                } else if(itemName.contentEquals(context.getString(R.string.subscription))) {
                    MyTools.showSnack(v, "Coming soon...");
                } else if (itemName.contentEquals(context.getString(R.string.feedback))) {
                    Timber.d("Feedback pressed");
                    showFeedbackDialog(itemView);
                } else if (itemName.contentEquals(context.getString(R.string.phoneHomeMsg))) {
                    // Credits are checked first, so the network check runs only for users with a
                    // balance; otherwise a snackbar offers a button that opens billing.
                    if(PersistentStorage.hasSufficientCredits(getContext())) {
                        launchPhoneHomeIfConnected(v);
                    }
                    else {
                        View.OnClickListener listener = v1 -> {
                            BillingActivity.launchActivity(context, 0);
                        };
                        MyTools.showSnackWithAction(v, context.getString(R.string.balance_is_zero_message), listener, context.getString(R.string.fill_up_balance));
                    }
                } else if (itemName.contentEquals(context.getString(R.string.share))) {
                    sendShareIntent();
                } else if (itemName.contentEquals(context.getString(R.string.add_shortcut))) {
                    // Widget pinning needs API 26, so on API 23 to 25 this branch does nothing and
                    // below API 23 it is skipped entirely.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AppWidgetManager appWidgetManager = context.getSystemService(AppWidgetManager.class);
                        ComponentName myProvider = new ComponentName(context, NoticeAppWidgetProvider.class);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // requestPinAppWidget returns false when the launcher cannot pin
                            // widgets, which is when the user is told it is not supported.
                            if (!appWidgetManager.requestPinAppWidget(myProvider, null, null)) {
                                MyTools.showSnack(v, context.getString(R.string.widget_not_supported));
                            }
                        }
                    }
                } else if (itemName.contentEquals(getContext().getString(R.string.billing_title))) {
                    BillingActivity.launchActivity(getContext(), 0);
                } else if (itemName.contentEquals(getContext().getString(R.string.voice_settings))) {
                    showVoiceSettingsDialog();
                }
            }
        );

        return itemView;
    }

    /**
     * Runs the Play in-app review flow in two asynchronous steps: request a ReviewInfo, then
     * launch the flow with it. Launching casts context to Activity, so the adapter must be built
     * with an Activity context. The thanks snackbar shows whenever the flow completes, because the
     * API does not say whether a review was left. A failed request is only logged.
     */
    private void showPlayReviewDialog(View view) {
        ReviewManager manager = ReviewManagerFactory.create(getContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Timber.d("showPlayReviewDialog: Task successful!");
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow((Activity) context, reviewInfo);
                flow.addOnCompleteListener(flowTask -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    String thanksStr = context.getString(R.string.thanks);
                    MyTools.showSnack(view, thanksStr);
                });
            } else {
                // There was some problem, continue regardless of the result.
                Timber.e(task.getException(),"showPlayReviewDialog: Failed to request review flow");
            }
        });
    }

    /**
     * Checks connectivity on a cached thread pool so the probe stays off the main thread, then
     * opens the store or shows a no-internet snackbar.
     */
    private void launchShop(View v) {

        Timber.d("launchShop: Called");
        ListeningExecutorService service = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());

        ListenableFuture<Boolean> connectivityOperation = service.submit(() -> {
            return ConnectivityHelper.hasActiveInternetConnection(getContext());
        });
        // The listener runs only after the future completes, so get() returns at once, and
        // MainThreadExecutor makes the activity launch and snackbar happen on the UI thread.
        connectivityOperation.addListener(() -> {
            try {
                if (connectivityOperation.get()) {
                    Timber.d("launchShop: Launched");
                    StoreActivity.launchActivity(getContext(), Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else {
                    MyTools.showSnack(v, getContext().getString(R.string.no_internet_string));
                }
            } catch (ExecutionException | InterruptedException e) {
                MyTools.showSnack(v, getContext().getString(R.string.no_internet_string));
                Timber.e(e, "launchShop: ");
                e.printStackTrace();
            }
        }, new MainThreadExecutor());
    }

    /**
     * Opens the system chooser with a plain-text share message and records the share in analytics.
     */
    private void sendShareIntent() {
        Analytics.trackEvent("User shared app");
        Timber.d("onClick: testing");
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, "You should check out this new app that provides notifications for the home: https://play.google.com/store/apps/details?id=co.renvivex.bralelix&hl=en");
        share.setType("text/plain");
        Intent shareIntent = Intent.createChooser(share, context.getString(R.string.share));
        // NEW_TASK lets startActivity work when context is not an Activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }

    /**
     * Same connectivity gate as launchShop, built as a Single: the probe runs on the io scheduler
     * and the result is handled on the main thread.
     */
    private void launchPhoneHomeIfConnected(View v) {
        Single.create(emitter -> {
            boolean hasInternet = ConnectivityHelper.hasActiveInternetConnection(getContext());
            emitter.onSuccess(hasInternet);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(hasInternet -> {
            // The Single is created without a type, so the emitted value arrives as an Object and
            // is cast back to boolean.
            if((boolean)hasInternet) {
                PhoneHomeActivity.launchActivity(getContext());
            } else {
                MyTools.showSnack(v, getContext().getString(R.string.no_internet_string));
            }
        });
    }

    /**
     * Lint's default-locale warning is suppressed for the String.format call that builds the
     * feedback text.
     */
    @SuppressLint("DefaultLocale")
    private void showFeedbackDialog(View view) {
        final Dialog feedbackDialog = new AppCompatDialog(context, R.style.MyAlertDialogStyle);
        feedbackDialog.setContentView(R.layout.dialog_content);
        feedbackDialog.setTitle(R.string.dialog_title);
        feedbackDialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.dialog_bg));
        feedbackDialog.show();

        final RatingBar ratingBar = feedbackDialog.findViewById(R.id.rating_bar);
        final FloatingTextButton sendFeedbackButton = feedbackDialog.findViewById(R.id.sendFeedbackButton);
        sendFeedbackButton.setHorizontalPadding(60);
        sendFeedbackButton.setTitleSize(16);
        final EditText feedbackEditText = feedbackDialog.findViewById(R.id.editTextFeedback);
        sendFeedbackButton.setOnClickListener((v) -> {
            sendFeedbackButton.setVisibility(View.INVISIBLE);
            MyTools.showSnack(v, getContext().getString(R.string.sending_txt));
            Single.create(emitter -> {
                boolean hasInternet = ConnectivityHelper.hasActiveInternetConnection(getContext());
                if (hasInternet) {
                    // Example: on API 30 with 4.5 stars and text "Great", the report reads the app
                    // version line, then "Android version: 30", "Rating: 4.5" and "Great" on
                    // separate lines; a missing rating bar gives a rating of 0.0.
                    String feedback = String.format(
                            "RENVIVEX version: %s\nAndroid version: %d\nRating: %.1f\n%s",
                            "2.12.2",
                            Build.VERSION.SDK_INT,
                            (ratingBar != null ? ratingBar.getRating() : 0.0f),
                            feedbackEditText.getText().toString()
                    );
                    // getCredentialSynchronous blocks, which is acceptable only because this
                    // lambda runs on the io scheduler.
                    AnalyticsApi analyticsApi = AnalyticsApi.getInstance(AuthManager.getInstance(getContext()).getCredentialSynchronous());
                    analyticsApi.sendUserFeedback(feedback);
                    emitter.onSuccess(new Object());
                } else {
                    // With no connection the Single fails, so the error handler shows the failure
                    // snackbar and re-enables the send button.
                    emitter.onError(new Throwable("No internet connection"));
                }
            })
            .timeout(5, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((emittedObject) -> {
                String sentStr = getContext().getString(R.string.sent_txt);
                MyTools.showSnack(v, sentStr);
                if (ratingBar.getRating() >= 4.5) {
                    showPlayReviewDialog(v);
                }
                // Close the feedback dialog after a short delay
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(feedbackDialog::dismiss, FEEDBACK_CLOSE_DELAY);
            }, err -> {
                Timber.e(err, "showFeedbackDialog: ");
                String sentFailureStr = getContext().getString(R.string.sent_error_txt);
                MyTools.showSnack(v, sentFailureStr);
                sendFeedbackButton.setVisibility(View.VISIBLE);
            });
        });
    }

    /**
     * Fills the tone spinner from a database cursor with one extra footer row that opens the tone
     * store. It selects the notification's saved tone, or the SMS tone if none is set, and stores
     * every new selection straight to the database.
     */
    private void setUpToneSpinner(final Dialog dialog, final Spinner spinner) {
        Cursor tonesCursor = Database.getInstance(context).fetchAllTones();
        int[] toViews = new int[] {android.R.id.text1};
        String[] fromColumns = new String[] { "tone_name"};
        final SimpleCursorAdapter soundsCursorAdapter = new SimpleCursorAdapter(dialog.getContext(),
                android.R.layout.simple_spinner_item,
                tonesCursor, fromColumns, toViews) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The last position is the footer row added by getCount, so it inflates a store
                // link instead of binding cursor data; tapping it opens the store and closes the
                // whole dialog.
                if (position == getCount() - 1) {
                    View v = LayoutInflater.from(context).inflate(R.layout.tone_footer, parent, false);
                    v.setOnClickListener((v1) -> {
                        StoreActivity.launchActivity(v1.getContext(), Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        dialog.dismiss();
                    });
                    return v;
                } else {
                    return super.getDropDownView(position, null, parent);
                }
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // The footer position leaves the cursor past its last row, where binding would
                // read a nonexistent row, so binding is skipped there.
                if(!cursor.isAfterLast()) {
                    super.bindView(view, context, cursor);
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Position equal to the cursor's row count is the footer slot, which has no row to
                // show in the closed spinner, so an empty TextView is returned.
                if (position == getCursor().getCount()) {
                    return new TextView(context);
                } else {
                    return super.getView(position, convertView, parent);
                }
            }

            @Override
            public int getCount() {
                // One more than the cursor's row count to make room for the footer; a null cursor
                // gives zero rows.
                return tonesCursor != null ?  tonesCursor.getCount() + 1 : 0;
            }
        };

        tonesCursor.moveToFirst();
        soundsCursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(soundsCursorAdapter);

        final Notification paNotification = Notification.getPaNotification(context);

        // A tone id of -1 means no tone has been chosen, so the row named with the SMS tone string
        // is selected instead.
        if(paNotification.getToneId() == -1) {
            // The loop does not stop at a match, so the last matching row found is the one left
            // selected.
            while (tonesCursor.moveToNext()) {
                if (MyTools.getStringByColumnName(tonesCursor, "tone_name").contentEquals(context.getString(R.string.SMS_tone))) {
                    spinner.setSelection(tonesCursor.getPosition());
                }
            }
        } else {
            //move to beginning
            tonesCursor.moveToFirst();
            long toneId = paNotification.getToneId();
            while (tonesCursor.moveToNext()) {
                // Rows are matched by their _id column against the saved tone id.
                if (MyTools.getLongByColumnName(tonesCursor, "_id") == toneId) {
                    spinner.setSelection(tonesCursor.getPosition());
                }
            }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            //create a selection listener
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position matches the cursor row index for every tone row, so moving
                // the cursor here gives the chosen tone's id.
                tonesCursor.moveToPosition(position);
                paNotification.setToneId(MyTools.getLongByColumnName(tonesCursor, "_id"));
                // The choice is saved as soon as it is selected, independent of the dialog's Save
                // button, which stores only voice gender and rate.
                Database.getInstance(context).updateNotification(paNotification);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Opens the voice settings dialog, fills it from saved preferences and stores gender and
     * speech rate when Save is pressed; the tone spinner saves by itself through setUpToneSpinner.
     */
    private void showVoiceSettingsDialog() {
        AppCompatDialog voiceSettingsDialog = new AppCompatDialog(context, R.style.MyAlertDialogStyle);
        voiceSettingsDialog.setTitle(R.string.voice_settings);
        voiceSettingsDialog.setContentView(R.layout.voice_setting_dialog_content);
        voiceSettingsDialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.dialog_bg));
        voiceSettingsDialog.show();

        AppCompatSpinner spinner = voiceSettingsDialog.findViewById(R.id.tone_select);
        setUpToneSpinner(voiceSettingsDialog, spinner);
        AppCompatCheckBox manBox = voiceSettingsDialog.findViewById(R.id.manVoiceBox);
        AppCompatCheckBox womanBox = voiceSettingsDialog.findViewById(R.id.womanVoiceBox);
        FloatingTextButton voiceSaveButton = voiceSettingsDialog.findViewById(R.id.saveButton);
        DiscreteSeekBar discreteSeekBar = voiceSettingsDialog.findViewById(R.id.speech_rate);

        //Set speech rate
        discreteSeekBar.setProgress(convertRateToProgress(VoiceSettingsSharedPrefs.getInstance(getContext()).loadRate()));

        //Set checkboxes
        if(VoiceSettingsSharedPrefs.getInstance(getContext()).loadGender().contentEquals("man")) {
            manBox.setChecked(true);
            womanBox.setChecked(false);
        } else {
            manBox.setChecked(false);
            womanBox.setChecked(true);
        }

        // The two boxes act as a pair, so exactly one stays checked: unchecking one checks the
        // other. This does not loop, because setting a box to the state it already has fires no
        // change event.
        manBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                womanBox.setChecked(false);
            } else {
                womanBox.setChecked(true);
            }
        });

        womanBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                manBox.setChecked(false);
            } else {
                manBox.setChecked(true);
            }
        });

        voiceSaveButton.setOnClickListener((view) -> {
            // The button is hidden while saving; it is never shown again because the dialog closes
            // on success.
            voiceSaveButton.setVisibility(View.INVISIBLE);
            MyTools.showSnack(view, context.getString(R.string.voice_save_snace));
            Single.create(emitter -> {
                if(manBox.isChecked()) {
                    VoiceSettingsSharedPrefs.getInstance(getContext()).saveGender("man");
                } else {
                    VoiceSettingsSharedPrefs.getInstance(getContext()).saveGender("woman");
                }

                VoiceSettingsSharedPrefs.getInstance(getContext()).saveRate(convertProgressToRate(discreteSeekBar.getProgress()));
                // Writing happens on an io thread, and the one-second pause keeps the saving
                // snackbar visible before the dialog is dismissed.
                Thread.sleep(1000);
                emitter.onSuccess(true);
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((emittedObject) -> {
                voiceSettingsDialog.dismiss();
                Log.d(TAG, "showVoiceSettingsDialog: Did this run?");
            });
        });
    }

    /**
     * Maps seek bar progress to a speech rate on two linear pieces: below 5, steps of 0.15 from
     * 0.25 (0 gives 0.25, 4 gives 0.85); from 5 upward, steps of 0.6 from 1.0 (5 gives 1.0, 7
     * gives 2.2).
     */
    public static double convertProgressToRate(int progress) {
        if(progress < 5)
            return progress * 0.15 + 0.25;
        else
            return ((progress-5) * 0.6) + 1;
    }

    /**
     * Inverse of convertProgressToRate, truncating toward zero: a rate of 0.5 gives (0.25 / 0.15)
     * truncated to 1, and a rate of 2.5 gives 5 plus 2 = 7. Rates from 0.85 up to just below 1
     * still fall in the lower piece.
     */
    public static int convertRateToProgress(double rate) {
        if(rate < 1)
            return (int) ((rate - 0.25) / 0.15);
        else
            return 5 + (int) ((rate - 1)/ 0.6);
    }
}
