/*
 * Builds a navigation drawer and, through static helpers, a broadcast dialog that sends a text or
 * voice message to chosen UPnP speakers. The constructor sizes the drawer, fills in the profile
 * name, image and app version, and binds the menu list. It also stores the activity and drawer
 * view in static fields that the dialog code reads later. showBroadcastDialog loads and sorts the
 * filtered devices off the main thread, then wires the speaker list, the all-speakers switch, the
 * tone switch and the volume slider. It then opens the list, voice or text mode. Before a voice or
 * text broadcast, each speaker's PA volume is saved: the slider value for selected speakers and 0
 * for the rest. Voice recordings go through a MicController, are uploaded to cloud storage, and a
 * broadcast naming the uploaded file is sent once the upload succeeds.
 */
package bralelix.renvivex.Views;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import co.renvivex.bralelix.R;

import com.bumptech.glide.Glide;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.UploadTask;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import quanoren.co.googlecloudstoragelib.CloudStorage;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.evvizo.model.upnp.IUpnpDevice;
import org.evvizo.view.RendererDeviceFragment;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainService;
import bralelix.renvivex.controller.NavDrawerListAdapter;
import bralelix.renvivex.model.EnableObservable;
import bralelix.renvivex.model.Notification;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.model.Volume;
import bralelix.renvivex.voice.MicController;

import timber.log.Timber;

public class NavDrawer extends ScrimInsetsFrameLayout
{
    private final static String TAG = "NavDrawer";
    /**
     * Maps menu labels to drawable resource ids. LinkedHashMap keeps insertion order, so the list
     * shows items in the order setUpListOfOptions adds them; a repeated label would overwrite the
     * icon but keep its first position.
     */
    private Map<String, Integer> items = new LinkedHashMap<String, Integer>();
    /**
     * Upper limit, in dp, for the drawer width computed in the constructor.
     */
    public static final int MAX_NAV_WIDTH = 280;
    /**
     * Both delays are measured from the moment a broadcast starts: the spinner shows for 3000 ms,
     * then the sent icon or error shows until 5000 ms, when the controls are restored.
     */
    public static final int DELAY_MILLIS_BROADCAST_ANIMATION = 3000;
    public static final int DELAY_MILLIS_FINISHED = DELAY_MILLIS_BROADCAST_ANIMATION + 2000;
    /**
     * Set by each constructor call and read by the static dialog helpers for the fragment manager,
     * permission requests and database access, so a NavDrawer must be built before those helpers
     * run.
     */
    private static AppCompatActivity mContext;
    /**
     * Used as the snack anchor when the record button is re-armed after a voice broadcast, because
     * the original anchor view is not passed to that point.
     */
    private static View mView;
    /**
     * Set by the adapter observer just before it unchecks the all-speakers switch, so the switch
     * listener does not clear the user's partial selection. The listener resets it to false after
     * every change.
     */
    private static boolean isFromDataObserver = false;
    /**
     * Created anew for each recording in getPAListener. It is stopped and closed by
     * stopRecordingAndBroadcast, or by the dialog's dismiss listener while a recording is running.
     */
    private static MicController mMicController;

    /**
     * Sets the drawer width to the screen width minus the action bar height, capped at
     * MAX_NAV_WIDTH. Then it shows the saved profile and the app version and fills the menu
     * ListView.
     */
    public NavDrawer(final AppCompatActivity context,
                              View drawerView)
    {
        super(context);
        ImageView imageView = drawerView.findViewById(R.id.profile_image);
        TextView nameText = drawerView.findViewById(R.id.profile_name_text);
        TextView versionText = drawerView.findViewById(R.id.versionText);
        ScrimInsetsFrameLayout navDrawer = drawerView.findViewById(R.id.navdrawer);
        PackageInfo packageInfo = null;
        mContext = context;
        mView = drawerView;
        int screenWidth = context.getResources().getConfiguration().screenWidthDp;
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // If the theme does not define actionBarSize, actionBarHeight stays 0 and the full screen
        // width is used.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = pxToDp(TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()));
        }
        screenWidth -= actionBarHeight;
        if(screenWidth > MAX_NAV_WIDTH)screenWidth = MAX_NAV_WIDTH;
        ViewGroup.LayoutParams layoutParams = navDrawer.getLayoutParams();
        layoutParams.width = convertDpToPx(screenWidth);

        navDrawer.setLayoutParams(layoutParams);
        Database db = Database.getInstance(context);
        Setting settings = db.getSetting();

        nameText.setText(settings.getProfileName());
        // With a profile image URL, Glide loads it into the view asynchronously; otherwise the
        // bundled placeholder drawable is shown.
        if(!(MyTools.isNullOrEmpty(settings.getProfileImageUrl())))
        {
            Glide.with(context).load(settings.getProfileImageUrl()).into(imageView);
            Timber.d("Here");
        }
        else
        {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.person_image_empty));
        }
        try
        {
            // Looks up this app's own package to read its versionName for the footer text.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        String versionName = packageInfo.versionName;
        versionText.setText(context.getString(R.string.versionText) + " " + versionName);

        // items must be filled before the adapter is built, because the adapter is created from
        // that map.
        setUpListOfOptions();
        NavDrawerListAdapter adapter = new NavDrawerListAdapter(context, items);

        ListView navList = drawerView.findViewById(R.id.navdrawer_items_list);
        // Divider height 0 removes the separator lines between menu rows.
        navList.setDividerHeight(0);
        navList.setAdapter(adapter);
    }

    /**
     * Scales by xdpi / 160 and rounds. For example, with xdpi 320 the factor is 2, so 280 dp
     * becomes 560 px.
     */
    private int convertDpToPx(int dp)
    {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Inverse of convertDpToPx using the same xdpi / 160 factor. For example, 112 px at xdpi 320
     * gives 56.
     */
    public int pxToDp(final int px)
    {
        return Math.round(px / (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Finds the renderer fragment in the static activity's support fragment manager. Returns null
     * when no fragment has that id.
     */
    public RendererDeviceFragment getRendererDeviceFragment()
    {
        RendererDeviceFragment result = null;
        FragmentManager fragmentManager = mContext.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.RendererDeviceFragment);
        if (fragment != null)
        {
            result = (RendererDeviceFragment) fragment;
        }
        return result;
    }

    /**
     * The shortcut entry is added only on API 26 (Android O) and above, so the menu has six
     * entries on older devices and seven otherwise.
     */
    private void setUpListOfOptions()
    {
        items.put(mContext.getString(R.string.phoneHomeMsg), R.drawable.ic_surround_sound_white_24dp);
        items.put(mContext.getString(R.string.shopnav), R.drawable.ic_shop_white_24dp);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            items.put(mContext.getString(R.string.add_shortcut), R.drawable.ic_launch_white_24dp);
        }
        items.put(mContext.getString(R.string.feedback), R.drawable.ic_email_white_24dp);
        items.put(mContext.getString(R.string.share), R.drawable.ic_share_white_24dp);
        items.put(mContext.getString(R.string.billing_title), R.drawable.ic_shopping_cart_white_24dp);
        items.put(mContext.getString(R.string.voice_settings), R.drawable.ic_record_voice_over_white_24dp);
    }

    /**
     * Builds the dialog, but shows it only after the device list and PA notification have loaded
     * on the io scheduler. When the service is not enabled, the dialog is cancelled without being
     * shown. broadcastOption chooses the starting mode: VOICE and TTS simulate a tap on their
     * icon, and any other value leaves the speaker list showing.
     */
    public static void showBroadcastDialog(final Context context, View view, final BroadcastOption broadcastOption,
                                           @Nullable final DialogInterface.OnCancelListener onCancelListener)
    {
        Dialog dialog = new AppCompatDialog(context, R.style.MyAlertDialogStyle);
        dialog.setContentView(R.layout.broadcast_dialog_content);
        dialog.setOnCancelListener(onCancelListener);
        if(isEnabledIfNotShowSnack(context, view))
        {
            ListView intercomList = dialog.findViewById(R.id.listview_intercom);
            LinearLayout textViewInputLayout = dialog.findViewById(R.id.layout_view_input);
            ImageView btnPA = dialog.findViewById(R.id.yourVoicePA);
            ImageView btnMic = dialog.findViewById(R.id.image_mic);
            ImageView btnTts = dialog.findViewById(R.id.image_tts);
            // One-element array so the lambdas and listeners below can read and change the shared
            // recording flag.
            boolean[] isRecording = {false};
            SpinKitView recordingAnimation = dialog.findViewById(R.id.recording_animation);
            EditText editTextMsg = dialog.findViewById(R.id.editTextBroadcast);
            DiscreteSeekBar volumeSlider = dialog.findViewById(R.id.volumeSlider);
            Typeface typeface = ResourcesCompat.getFont(context, R.font.josefin_family);
            SwitchCompat switchAll = dialog.findViewById(R.id.switch_all);
            TextView broadcastTitle = dialog.findViewById(R.id.broadcast_title);
            // Text input starts hidden, and the title starts without the back arrow that the voice
            // and text modes add.
            textViewInputLayout.setVisibility(View.GONE);
            broadcastTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setUpEverywhereSwitch(intercomList, typeface, switchAll);
            // Asks the UPnP service controller for the known devices that pass the renderer
            // discovery's callable filter.
            Collection<IUpnpDevice> deviceList = MainService.getUpnpServiceController(context).getServiceListener()
                    .getFilteredDeviceList(MainService.getUpnpServiceController(context).getRendererDiscovery()
                    .getCallableFilter());

            // toArray fills the pre-sized array, so preFilteredArray has exactly as many slots as
            // there are devices.
            IUpnpDevice[] preFilteredArray = new IUpnpDevice[deviceList.size()];
            preFilteredArray = deviceList.toArray(preFilteredArray);

            final IUpnpDevice[] finalPreFilteredArray = preFilteredArray;
            // Sorting by the devices' natural ordering and reading the PA notification both run on
            // the io scheduler. The UI wiring in accept runs on the main thread afterwards.
            Single.create((SingleEmitter<Notification> emitter) ->
            {
                Arrays.sort(finalPreFilteredArray);
                emitter.onSuccess(Notification.getPaNotification(context));
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Notification>()
            {
                @Override
                public void accept(Notification notification)
                {
                    IntercomListAdapter intercomListAdapter = new IntercomListAdapter(context, R.layout.item_new_intercom_list,
                            finalPreFilteredArray);
                    // Keeps the all-speakers switch in step with the selection. If every device is
                    // active the switch is checked; otherwise the flag is set before unchecking,
                    // so the switch listener skips disableAll and keeps the partial selection.
                    intercomListAdapter.registerDataSetObserver(new DataSetObserver()
                    {
                        @Override
                        public void onChanged()
                        {
                            IntercomListAdapter dataSetAdapter = (IntercomListAdapter)
                                    intercomList.getAdapter();
                            if (dataSetAdapter.getActiveSpeakers().size() == finalPreFilteredArray.length)
                            {
                                switchAll.setChecked(true);
                            }
                            else
                            {
                                isFromDataObserver = true;
                                switchAll.setChecked(false);
                            }
                            super.onChanged();
                        }
                    });
                    intercomList.setAdapter(intercomListAdapter);
                    // The observer fires only on later data changes, so the switch is synced once
                    // here for the starting selection. With the flag cleared, an actual change to
                    // unchecked here would make the switch listener run disableAll.
                    if (((IntercomListAdapter) intercomList.getAdapter()).getActiveSpeakers().size() == finalPreFilteredArray.length)
                    {
                        switchAll.setChecked(true);
                    }
                    else
                    {
                        isFromDataObserver = false;
                        switchAll.setChecked(false);
                    }
                    SwitchCompat switchCompat = dialog.findViewById(R.id.tone_status_switch);
                    View broadcastButton = dialog.findViewById(R.id.sendBroadcastButton);
                    // The send button and the keyboard's Enter key both lead to sendBroadcast.
                    broadcastButton.setOnClickListener(getBroadcastButtonListener(context, dialog, isRecording,
                        recordingAnimation, mMicController, editTextMsg));
                    editTextMsg.setSingleLine(true);
                    editTextMsg.setOnKeyListener((v, keyCode, event) ->
                    {
                        // Only the key-down Enter event is consumed; the keyboard is hidden first,
                        // and other keys return false so normal typing still works.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                        {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editTextMsg.getWindowToken(), 0);
                            sendBroadcast(v, context, dialog, isRecording, recordingAnimation, editTextMsg);
                            return true;
                        }
                        return false;
                    });
                    switchCompat.setTypeface(ResourcesCompat.getFont(context, R.font.josefinsans));
                    switchCompat.setChecked(notification.isToneEnabled());
                    // Each toggle writes the tone setting straight to the database through the PA
                    // notification loaded above.
                    switchCompat.setOnCheckedChangeListener((compoundButton, b) ->
                    {
                        notification.setToneEnabled(b);
                        Database db = Database.getInstance(context);
                        db.updateNotification(notification);
                    });
                    // The slider starts at the stored PA volume, cast to int.
                    volumeSlider.setProgress((int) notification.getVolume());
                    // Hides the keyboard on any dismissal. If a recording is still running it is
                    // stopped and closed, so the microphone is not left recording after the dialog
                    // is gone; errors are only printed.
                    dialog.setOnDismissListener(di ->
                    {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextMsg.getWindowToken(), 0);
                        if (isRecording[0])
                        {
                            try
                            {
                                mMicController.stopRecording();
                                mMicController.close();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The stored PA volume is updated only when the user lets go of the slider,
                    // not on every step.
                    volumeSlider.setOnProgressChangeListener(getVolumeChangeListener(finalPreFilteredArray,
                        ((IntercomListAdapter) intercomList.getAdapter()).getActiveSpeakers()));
                    // Each listener reads the slider when its button is tapped, so the volume the
                    // user chose in list mode is the one stored.
                    btnMic.setOnClickListener(getPAListener(context, view, dialog, isRecording, recordingAnimation, editTextMsg,
                            volumeSlider,onCancelListener));
                    // The voice icon and the PA button get separate but identical listeners, so
                    // both start or stop the same recording through the shared isRecording flag.
                    btnPA.setOnClickListener(getPAListener(context, view, dialog, isRecording, recordingAnimation, editTextMsg,
                            volumeSlider,onCancelListener));
                    btnTts.setOnClickListener(getTtsListener(dialog,volumeSlider,onCancelListener));
                    if(broadcastOption == BroadcastOption.VOICE)
                    {
                        btnMic.performClick();
                    }
                    else if(broadcastOption == BroadcastOption.TTS)
                    {
                        btnTts.performClick();
                    }
                    // The window style is applied just before showing; the mode switches reapply
                    // it after changing which views are visible.
                    setupDialogStyle(dialog);
                    dialog.show();
                }
            });
        }
        else
        {
            // The dialog is never shown here; cancelling it still runs the caller's
            // onCancelListener, so the caller learns that nothing was opened.
            dialog.cancel();
        }
    }

    /**
     * Checking the switch enables every speaker; unchecking disables every speaker unless the
     * uncheck came from the adapter observer. setAdapter is called again so the list redraws with
     * the new selection.
     */
    private static void setUpEverywhereSwitch(final ListView intercomList, final Typeface typeface,
                                              SwitchCompat switchCompat)
    {
        switchCompat.setTypeface(typeface);
        switchCompat.setOnCheckedChangeListener((compoundButton, checked) ->
        {
            IntercomListAdapter intercomListAdapter = (IntercomListAdapter) intercomList.getAdapter();
            if (checked)
            {
                Timber.d("onCheckedChanged: checked");
                intercomListAdapter.enableAll();
                intercomList.setAdapter(intercomListAdapter);
            }
            else
            {
                Timber.d("onCheckedChanged: not checked : " + isFromDataObserver);
                if (!isFromDataObserver)
                {
                    intercomListAdapter.disableAll();
                    intercomList.setAdapter(intercomListAdapter);
                }
            }
            isFromDataObserver = false;
        });
    }

    /**
     * Switches the dialog to text mode and saves per-speaker volumes in the background. Only after
     * that are the send button and soft keyboard shown. The slider value is read at tap time,
     * before its anchor is hidden.
     */
    private static View.OnClickListener getTtsListener( Dialog dialog,
                                                        DiscreteSeekBar volumeSlider,
                                                        @Nullable DialogInterface.OnCancelListener onCancelListener)
    {
        return (View v) ->
        {
            int currentProgress = volumeSlider.getProgress();
            TextView title = dialog.findViewById(R.id.broadcast_title);
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_black_24dp, 0, 0, 0);
            // Tapping the back arrow in the title opens a new dialog in list mode and dismisses
            // this one, so the selection is rebuilt from the adapter's initial state.
            title.setOnClickListener(titleView ->
            {
                showBroadcastDialog(dialog.getContext(), dialog.getCurrentFocus(), BroadcastOption.LIST, onCancelListener);
                dialog.dismiss();
            });
            dialog.findViewById(R.id.listview_intercom).setVisibility(View.GONE);
            dialog.findViewById(R.id.layout_view_input).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.seekBarAnchor).setVisibility(View.GONE);
            dialog.findViewById(R.id.tone_status_switch).setVisibility(View.GONE);
            dialog.findViewById(R.id.layout_icons).setVisibility(View.GONE);
            dialog.findViewById(R.id.frame_for_yourVoicePA).setVisibility(View.GONE);
            dialog.findViewById(R.id.editTextBroadcast).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.switch_all).setVisibility(View.GONE);
            dialog.findViewById(R.id.editTextBroadcast).requestFocus();
            setupDialogStyle(dialog);
            //first get currently selected devices for PA playback
            IntercomListAdapter intercomListAdapter = (IntercomListAdapter) ((ListView) dialog.findViewById(R.id.listview_intercom)).getAdapter();
            // The active speakers are captured on the main thread before the background work reads
            // them.
            ArrayList<IUpnpDevice> currentActiveSpeakers = intercomListAdapter.getActiveSpeakers();
            //now go through both database and list and disable or enable their corresponding volumes.
            Single.create((SingleEmitter<Object> emitter) ->
            {
                // For each known speaker, the stored PA volume row is set to the slider value if
                // the speaker is active, or 0 if not, then written with insertVolume. For example,
                // slider 70 with speakers A and B where only A is active stores A = 70 and B = 0.
                for (IUpnpDevice device : intercomListAdapter.getAllSpeakers())
                {
                    Volume volume = Volume.fetchVolumeByNotificationAndSpeaker(Notification.getPaNotification(dialog.getContext()).getId(),
                            device.getUID(), Database.getInstance(dialog.getContext()));
                    if (currentActiveSpeakers.contains(device))
                    {
                        volume.setVolume(currentProgress);
                    }
                    else
                    {
                        volume.setVolume(0);
                    }
                    Volume.insertVolume(volume, true, Database.getInstance(dialog.getContext()));
                }
                emitter.onSuccess(new Object());
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o ->
                    {
                        // Runs on the main thread once every volume row is written, so a broadcast
                        // cannot start before the volumes are saved.
                        dialog.findViewById(R.id.sendBroadcastButton).setVisibility(View.VISIBLE);
                        InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(dialog.findViewById(R.id.editTextBroadcast), InputMethodManager.SHOW_IMPLICIT);
                    });
        };
    }

    /**
     * Only onStopTrackingTouch acts: it writes the slider's final value as the PA notification's
     * volume, using the static activity for the lookup and database.
     */
    private static DiscreteSeekBar.OnProgressChangeListener getVolumeChangeListener(final IUpnpDevice[] finalPreFilteredArray,
                                                                                    final ArrayList<IUpnpDevice> currentActiveSpeakers)
    {
        return new DiscreteSeekBar.OnProgressChangeListener()
        {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser)
            {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar)
            {
                Notification notification = Notification.getPaNotification(mContext);
                notification.setVolume(seekBar.getProgress());
                Database db = Database.getInstance(mContext);
                db.updateNotification(notification);
            }
        };
    }

    /**
     * Returns a click listener that sends the broadcast through sendBroadcast, the same path the
     * keyboard's Enter key uses.
     */
    @NonNull
    private static View.OnClickListener getBroadcastButtonListener(Context context, Dialog dialog,
                                                                   boolean[] isRecording,
                                                                   SpinKitView recordingAnimation,
                                                                   MicController micController,
                                                                   EditText editTextMsg)
    {
        return (View vi) ->
        {
            sendBroadcast(vi, context, dialog, isRecording, recordingAnimation, editTextMsg);
        };
    }

    /**
     * If the service is not enabled, shows a snack and dismisses. If a recording is running,
     * stopping it is the broadcast. Otherwise the typed text is broadcast under the PA
     * notification package name, and the button is swapped for a spinner, then the sent icon, then
     * the button again.
     */
    private static void sendBroadcast(View v, Context context, Dialog dialog, boolean[] isRecording,
                                      SpinKitView recordingAnimation, EditText editTextMsg)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextMsg.getWindowToken(), 0);
        SpinKitView spinKitView = dialog.findViewById(R.id.broadcasting_animation);
        FloatingTextButton broadcastButton = dialog.findViewById(R.id.sendBroadcastButton);
        ImageView sent_icon = dialog.findViewById(R.id.sent_icon);
        if (MainService.isEnabled.getState() != EnableObservable.SONOFYSTATE.enabled)
        {
            MyTools.showSnack(v, context.getString(R.string.disabled_snack));
            dialog.dismiss();
        }
        else
        {
            if (isRecording[0])
            {
                stopRecordingAndBroadcast(isRecording, recordingAnimation, context, dialog);
            }
            else
            {
                MyTools.broadcastMsg(Notification.getPANotificationPkgName(), editTextMsg.getText().toString(), context);
                spinKitView.setVisibility(View.VISIBLE);
                broadcastButton.setVisibility(View.INVISIBLE);
                //to add some delay to give user decent feedback
                Runnable r1 = () ->
                {
                    spinKitView.setVisibility(View.GONE);
                    sent_icon.setVisibility(View.VISIBLE);
                };
                Runnable r2 = () ->
                {
                    broadcastButton.setVisibility(View.VISIBLE);
                    sent_icon.setVisibility(View.GONE);
                };
                // Both runnables go to the main looper because they change views. r1 fires at 3000
                // ms and r2 at 5000 ms after the send.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(r1, DELAY_MILLIS_BROADCAST_ANIMATION);
                handler.postDelayed(r2, DELAY_MILLIS_FINISHED);
            }
        }
    }

    /**
     * A transparent window background lets the rounded dialog_bg drawable show as the dialog's
     * shape. The width is 75% of the display width, for example 810 px on a 1080 px wide display,
     * and the height wraps the content.
     */
    private static void setupDialogStyle(Dialog dialog)
    {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.parent_layout).setBackgroundResource(R.drawable.dialog_bg);
        Window window = dialog.getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        window.setLayout((int) (width * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Without microphone permission, the tap only requests it (request code 5) and returns; the
     * user must tap again once it is granted. With permission, the dialog switches to voice mode,
     * starts a new MicController recording and saves per-speaker volumes. A tap while recording
     * stops and broadcasts instead.
     */
    @NonNull
    private static View.OnClickListener getPAListener(Context context, View view, Dialog dialog, boolean[] isRecording,
                                                      SpinKitView recordingAnimation, EditText editTextMsg, DiscreteSeekBar volumeSlider,
                                                      DialogInterface.OnCancelListener onCancelListener)
    {
        return (View v) ->
        {
            // The slider is read before the list and slider views are hidden, so the volume chosen
            // in list mode is the one saved.
            int currentProgress = volumeSlider.getProgress();
            if (MainService.isEnabled.getState() != EnableObservable.SONOFYSTATE.enabled)
            {
                MyTools.showSnack(view, v.getContext().getString(R.string.renvivex_disabled));
                dialog.dismiss();
                return;
            }
            TextView title = dialog.findViewById(R.id.broadcast_title);
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_black_24dp, 0, 0, 0);
            title.setOnClickListener(titleView ->
            {
                showBroadcastDialog(dialog.getContext(), dialog.getCurrentFocus(), BroadcastOption.LIST, onCancelListener);
                dialog.dismiss();
            });
            if (!isRecording[0])
            {
                if (!MyTools.checkPermission(v.getContext(), Manifest.permission.RECORD_AUDIO))
                {
                    // The permission request uses the static activity, not the view's context,
                    // because requestPermissions needs an Activity.
                    ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.RECORD_AUDIO}, 5);
                }
                else
                {
                    //this is for voice
                    dialog.findViewById(R.id.listview_intercom).setVisibility(View.GONE);
                    dialog.findViewById(R.id.layout_view_input).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.seekBarAnchor).setVisibility(View.GONE);
                    dialog.findViewById(R.id.tone_status_switch).setVisibility(View.GONE);
                    dialog.findViewById(R.id.layout_icons).setVisibility(View.GONE);
                    dialog.findViewById(R.id.switch_all).setVisibility(View.GONE);
                    setupDialogStyle(dialog);
                    // The flag is set before recording starts, so a second tap, the stop button or
                    // the send path all take the stop branch.
                    isRecording[0] = true;
                    recordingAnimation.setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.sendBroadcastButton).setVisibility(View.INVISIBLE);
                    dialog.findViewById(R.id.stopButton).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.recordButton).setVisibility(View.GONE);
                    dialog.findViewById(R.id.stopButton).setOnClickListener((View stopView) ->
                    {
                        stopRecordingAndBroadcast(isRecording, recordingAnimation, context, dialog);
                    });
                    editTextMsg.setVisibility(View.GONE);
                    mMicController = new MicController(context);
                    mMicController.startRecording();
                    //first get currently selected devices for PA playback
                    IntercomListAdapter intercomListAdapter = (IntercomListAdapter) ((ListView) dialog.findViewById(R.id.listview_intercom)).getAdapter();
                    // The selection is read from the adapter that is still attached to the
                    // now-hidden list, so it matches what the user picked before switching modes.
                    ArrayList<IUpnpDevice> currentActiveSpeakers = intercomListAdapter.getActiveSpeakers();
                    Timber.d("Active Speakers: %d", currentActiveSpeakers.size());
                    Timber.d("All Speakers: %d", intercomListAdapter.getAllSpeakers().length);
                    //now go through both database and list and disable or enable their corresponding volumes.
                    Single.create((SingleEmitter<Object> emitter) ->
                    {
                        // Same volume rule as text mode: active speakers get the slider value and
                        // the others get 0. This rule runs on the io scheduler while recording
                        // continues.
                        for (IUpnpDevice device : intercomListAdapter.getAllSpeakers())
                        {
                            Volume volume = Volume.fetchVolumeByNotificationAndSpeaker(Notification.getPaNotification(mContext).getId(),
                                    device.getUID(), Database.getInstance(mContext));
                            if (currentActiveSpeakers.contains(device))
                            {
                                volume.setVolume(currentProgress);
                            }
                            else
                            {
                                volume.setVolume(0);
                            }
                            Volume.insertVolume(volume, true, Database.getInstance(mContext));
                        }
                        emitter.onSuccess(new Object());
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(o ->{
                                // Once the volumes are saved, the stop button is shown again and
                                // rebound on the main thread.
                                dialog.findViewById(R.id.stopButton).setVisibility(View.VISIBLE);
                                dialog.findViewById(R.id.stopButton).setOnClickListener((View stopView) ->
                                {
                                    stopRecordingAndBroadcast(isRecording, recordingAnimation, context, dialog);
                                });
                            });
                }
            }
            else
            {
                stopRecordingAndBroadcast(isRecording, recordingAnimation, context, dialog);
            }
        };
    }

    private static boolean isEnabledIfNotShowSnack(Context context, View view)
    {
        if (MainService.isEnabled != null)
        {
            if (MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled) return true;
        }
        View.OnClickListener onClickListener = actionView ->
        {
            StatusFragment statusFragment = (StatusFragment)
                    mContext.getSupportFragmentManager().findFragmentById(R.id.StatusFragment);
            statusFragment.setEnabled(true);
        };
        MyTools.showSnackWithAction(view, context.getString(R.string.disabledText), onClickListener,
                context.getString(R.string.Enable));
        return false;
    }

    /**
     * Clears the recording flag and hides the stop controls. It then stops the recorder and
     * uploads the file under a timestamped name, and after a successful upload sends the voice
     * broadcast with that file name. Any exception, a missing file or a failed upload marks the
     * attempt as failed. The UI follows the same 3000 ms and 5000 ms timeline as a text send.
     */
    private static void stopRecordingAndBroadcast(boolean[] isRecording, SpinKitView recordingAnimation,
                                                  Context context, Dialog dialog)
    {
        SpinKitView spinKitView = dialog.findViewById(R.id.broadcasting_animation);
        FloatingTextButton broadcastButton = dialog.findViewById(R.id.sendBroadcastButton);
        ImageView micButton = dialog.findViewById(R.id.yourVoicePA);
        ImageView sent_icon = dialog.findViewById(R.id.sent_icon);
        isRecording[0] = false;
        dialog.findViewById(R.id.stopButton).setVisibility(View.GONE);
        recordingAnimation.setVisibility(View.INVISIBLE);
        // Set when the recording could not be stopped or uploaded: the dialog then shows the
        // error instead of the sent icon.
        boolean[] failed = {false};
        try
        {
            mMicController.stopRecording();
            String audioUrl = MainService.getTempAudioFilePath();
            String accountName = Database.getInstance(mContext).getSetting().getAccountName();
            // The timestamp in milliseconds makes each upload name distinct, for example
            // Voice123.mp3.
            String fileName = "Voice" + System.currentTimeMillis() + ".mp3";
            String storageUrl = createVoiceStoragePath(accountName, fileName);
            // The completion callback runs when the upload finishes, which can be after r1 has
            // read the failed flag at 3000 ms.
            if (uploadVoiceFile(audioUrl, accountName, storageUrl, (Task<UploadTask.TaskSnapshot> task) ->
            {
                if (task.isComplete())
                {
                    if (task.isSuccessful())
                    {
                        MyTools.broadcastMsg(Notification.getPANotificationPkgName(),
                                "co.bralelix.renvivex.use_your_voice",context,fileName);
                    }
                    else
                    {
                        failed[0] = true;
                    }
                }
            }) == null)
            {
                failed[0] = true;
            }
            // The recorder is closed only when stopping and upload setup did not throw; on an
            // exception the catch below marks the attempt as failed.
            mMicController.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            failed[0] = true;
        }
        spinKitView.setVisibility(View.VISIBLE);
        broadcastButton.setVisibility(View.INVISIBLE);
        // The mic button stays unclickable until r2 runs, so no new recording can start during the
        // feedback animation.
        micButton.setClickable(false);
        Runnable r1 = () ->
        {
            spinKitView.setVisibility(View.GONE);
            if (failed[0])
            {
                MyTools.showSnack(dialog.findViewById(R.id.parent_layout), context.getString(R.string.md_error_label));
            }
            else
            {
                sent_icon.setVisibility(View.VISIBLE);
            }
            micButton.setClickable(false);
        };
        // Runs after the animation ends. It re-arms the record button with the slider, a no-op
        // cancel listener, and mView as the snack anchor.
        Runnable r2 = () ->
        {
            // Clears the sent icon and re-enables the mic. It also binds the record button to a
            // fresh PA listener that uses the current dialog's views.
            sent_icon.setVisibility(View.GONE);
            micButton.setClickable(true);
            dialog.findViewById(R.id.recordButton).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.recordButton).setOnClickListener(getPAListener(context, mView,
                    dialog, isRecording, recordingAnimation, dialog.findViewById(R.id.editTextBroadcast),
                    dialog.findViewById(R.id.volumeSlider),di ->{}));
        };
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(r1, DELAY_MILLIS_BROADCAST_ANIMATION);
        handler.postDelayed(r2, DELAY_MILLIS_FINISHED);
    }

    /**
     * storagePath is the full storage path from createVoiceStoragePath. The method returns null
     * if the local recording file is missing.
     */
    private static String uploadVoiceFile(String audioPath, String accountName, String storagePath,
                                          final OnCompleteListener<UploadTask.TaskSnapshot> onCompleteListener)
    {
        // Deletes the account's earlier voice from storage before uploading the new file with the
        // given completion listener. The caller checks only whether the returned string is null,
        // not its contents.
        try
        {
            CloudStorage cloudStorage = new CloudStorage("gs://your-project-id.appspot.com",
                    "user_voice");
            cloudStorage.deleteVoice(accountName);
            File voiceFile = new File(audioPath);
            cloudStorage.uploadFileToCloud(voiceFile, storagePath, onCompleteListener);
            return String.format("https://storage.googleapis.com/your-project-id.appspot.com/user_voice/%s/%s",
                    accountName, "Voice");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static String createVoiceStoragePath(String email, String audioName)
    {
        return String.format("user_voice/%s/%s", email, audioName);
    }


}
