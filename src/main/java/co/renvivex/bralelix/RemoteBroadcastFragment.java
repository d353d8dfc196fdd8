/*
 * Shows a screen that fetches the user's speakers from the Sonos control API, lets the user pick
 * which ones receive a spoken text broadcast, and sends it. onViewCreated loads the player list on
 * an IO thread and, when the list is not empty, calls setupUI. setupUI keeps only players with the
 * audio-clip capability and wires up the list, the select-all switch, the text field and the send
 * button. Both the keyboard send action and the button call sendRemoteMessage, which builds a
 * SonosRemoteBroadcast from the selected players, the volume slider, the saved voice settings and
 * the device locale, and sends it only when the stored credit balance allows. The switch and the
 * list adapter's observer keep each other in step through the static isFromDataObserver flag.
 */
package co.renvivex.bralelix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.api.client.http.HttpResponseException;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.Views.SendButton;
import bralelix.renvivex.backend2.sonosControl.model.Player;
import bralelix.renvivex.backend2.sonosControl.model.SonosRemoteBroadcast;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.SonosControlApi;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RemoteBroadcastFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RemoteBroadcastFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RemoteBroadcastFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Capability string a player must list in getCapabilities to be offered as a broadcast target.
     */
    public static final String AUDIO_CLIP = "AUDIO_CLIP";
        private OnFragmentInteractionListener mListener;

    private View noSpeakerLayout;
    private View hasSpeakerLayout;
    /**
     * Holds the last non-empty player list from the API; it is set just before setupUI runs, and
     * setupUI reads it, so setupUI needs a successful fetch first.
     */
    private List<Player> players;
    /**
     * Set by the adapter observer just before it unchecks the switch, so the switch listener knows
     * the uncheck came from a single deselection and leaves the other players selected. Being
     * static, it is shared by all instances of this fragment.
     */
    private static boolean isFromDataObserver;

    public RemoteBroadcastFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RemoteBroadcastFragment.
     */
    public static RemoteBroadcastFragment newInstance(String param1, String param2) {
        // Stores both parameters in the arguments bundle under ARG_PARAM1 and ARG_PARAM2, which
        // the fragment keeps across re-creation.
        RemoteBroadcastFragment fragment = new RemoteBroadcastFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Timber.d("onViewCreated: ");
        //Get SupportedSpeakers
        // progress indicator init
        SpinKitView spinKitView = view.findViewById(R.id.progressBarIndeterminate);
        LinearLayout mainContentScrollView = view.findViewById(R.id.listAndSwitchLayout);
        noSpeakerLayout = view.findViewById(R.id.no_supported_speakers_view);
        hasSpeakerLayout = view.findViewById(R.id.has_supported_speakers_view);

        // The connectivity check and the synchronous credential and player calls run on the IO
        // scheduler, and the result is delivered on the main thread, where views may be touched.
        // Without a connection the Single fails with an Error; an exception thrown inside the
        // lambda also becomes an error, so both reach the same error handler.
        Single.create(
                (SingleEmitter<List<Player>> emitter ) -> {
                    boolean internet = ConnectivityHelper.hasActiveInternetConnection(getContext());
                    if (internet){
                        emitter.onSuccess(SonosControlApi.getInstance(AuthManager.getInstance(getContext()).getCredentialSynchronous()).getPlayers());
                    } else {
                        Throwable e = new java.lang.Error("No Internet Connection");
                        emitter.onError(e);
                    }
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (List<Player> players) -> {
                            // A result for a screen the user has left is dropped: the fragment is detached.
                            if (!isAdded()) return;
                            // An empty list shows the no-speakers view and a snack, and the main
                            // list container stays hidden.
                            if (players.size() > 0) {
                                this.players = players;
                                Timber.d("onViewCreated: Success got players: %s", players.size());
                                // setupUI may still switch to the no-speakers view if none of
                                // these players supports audio clips; the container below is shown
                                // either way.
                                setupUI(view);
                                mainContentScrollView.setVisibility(View.VISIBLE);
                            } else {
                                hasSpeakerLayout.setVisibility(View.GONE);
                                noSpeakerLayout.setVisibility(View.VISIBLE);

                                MyTools.showSnack(view, getString(R.string.No_speakers_found));
                            }
                            // The spinner is hidden on both success branches.
                            spinKitView.setVisibility(View.GONE);
                        }, e ->
                        {
                            // Drops the error if this fragment's view has since been replaced or
                            // destroyed, so navigation never starts from a stale view.
                            if (view != getView()) return;
                            spinKitView.setVisibility(View.GONE);
                            NavController navController = Navigation.findNavController(view);
                            // Every failure, including no connection, sends the user to the
                            // sign-in screen instead of showing a message.
                            navController.navigate(R.id.action_remoteBroadcastFragment_to_signInFragment, null, null, null);
                        }
                );
    }

    /**
     * Maps a send failure to a snack. HTTP 404 shows the not-authorized text and 500 shows the
     * server-error text. Other HTTP codes are only logged and show nothing. Any non-HTTP
     * throwable, such as the no-connection Error, shows the no-internet text.
     */
    private void showSnackBasedOnThrowable(View view, Throwable e)
    {
        if (e instanceof HttpResponseException){
            Timber.e(e, "showSnackBasedOnThrowable: ");
            HttpResponseException httpResponseException = (HttpResponseException)e;
            if (httpResponseException.getStatusCode() == 404){
                MyTools.showSnack(view ,getString(R.string.not_authorized));
            } else if (httpResponseException.getStatusCode() == 500) {
                MyTools.showSnack(view ,getString(R.string.internal_server_error));
            }
        } else {
            MyTools.showSnack(view ,getString(R.string.no_internet_string));
        }
    }

    /**
     * Builds the broadcast controls from the players field. If no player reports the AUDIO_CLIP
     * capability, it switches to the no-speakers view and returns before any listener is attached.
     */
    private void setupUI(View view) {
        SwitchCompat allSwitch = view.findViewById(R.id.switch_all);
        ListView listView = view.findViewById(R.id.listview_intercom);
        SendButton sendButton = view.findViewById(R.id.send_button);
        EditText editText = view.findViewById(R.id.editTextBroadcast);
        DiscreteSeekBar volumeSeekBar = view.findViewById(R.id.volumeSlider);

        List<Player> audioClipSupportedPlayers = new ArrayList<>();
        for (Player player : this.players) {
            if (player.getCapabilities().contains(AUDIO_CLIP)) {
                audioClipSupportedPlayers.add(player);
            }
        }
        if (audioClipSupportedPlayers.size() == 0) {
            hasSpeakerLayout.setVisibility(View.GONE);
            noSpeakerLayout.setVisibility(View.VISIBLE);
            return;
        }
        // The adapter takes an array; its length is also the count that the observer and the
        // initial check compare the active selection against.
        Player[] supportedPlayers = audioClipSupportedPlayers.toArray(new Player[audioClipSupportedPlayers.size()]);

        //enable send when pressing send on keyboard
        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendRemoteMessage(view, listView, editText, volumeSeekBar);
                handled = true;
            }
            return handled;
        });

        //set font for switch
        Typeface typeface = ResourcesCompat.getFont(view.getContext(), R.font.josefin_family);
        allSwitch.setTypeface(typeface);
        //listener to setup the listview
        allSwitch.setOnCheckedChangeListener((switchBtn, isChecked) -> {
            PlayerListAdapter adapter = (PlayerListAdapter) listView.getAdapter();
            if (isChecked) {
                Timber.d("onCheckedChanged: checked");
                    adapter.enableAll();
                    listView.setAdapter(adapter);
            } else {
                Timber.d("onCheckedChanged: not checked : " + isFromDataObserver);
                if (!isFromDataObserver) {
                    adapter.disableAll();
                    listView.setAdapter(adapter);
                }

            }
            // Cleared on every call, so the flag suppresses only the one uncheck it was set for.
            isFromDataObserver=false;

        });


        PlayerListAdapter adapter = new PlayerListAdapter(view.getContext(), R.layout.item_new_intercom_list, supportedPlayers, listView);

        //If the user unselects someone - the allSwitch should be off
        adapter.registerDataSetObserver(new DataSetObserver() {
            // Turns the switch on when every supported player is active and off otherwise, marking
            // the off case as observer-driven. Example: with 3 supported players and 2 active, the
            // switch goes off but those 2 stay selected.
            @Override
            public void onChanged() {

                PlayerListAdapter localAdapter = (PlayerListAdapter) listView.getAdapter();
                if (localAdapter.getActiveSpeakers().size() == supportedPlayers.length) {
                    allSwitch.setChecked(true);
                } else {
                    isFromDataObserver=true;
                    allSwitch.setChecked(false);
                }


                super.onChanged();
            }
        });
        //Set list

        listView.setAdapter(adapter);

        // The adapter must already be on the ListView here, because the switch listener that
        // setChecked may fire reads it back through listView.getAdapter().
        PlayerListAdapter adapterForChecked = (PlayerListAdapter) listView.getAdapter();
        if (adapterForChecked.getActiveSpeakers().size() == supportedPlayers.length) {
            allSwitch.setChecked(true);
        } else {
            // Clearing the flag means that, if this uncheck fires the listener, it is treated as a
            // select-none action rather than an observer one.
            isFromDataObserver = false;
            allSwitch.setChecked(false);
        }

        // Puts the button into its sending state before sending; the keyboard action calls
        // sendRemoteMessage without this step.
        sendButton.setOnClickListener(view1 -> {
            sendButton.sendingState();
            sendRemoteMessage(view, listView, editText, volumeSeekBar);
        });


    }


    /**
     * Reads the text, selection and volume when called, so what is sent is what the screen shows
     * at that moment. Empty text or an empty selection is not rejected here.
     */
    @SuppressLint("CheckResult")
    private void sendRemoteMessage(View view, ListView listView, EditText editText, DiscreteSeekBar volumeSeekBar) {
        MyTools.showSnack(view, getString(R.string.broadcast_msg_status));
        String utterance = editText.getText().toString();
        PlayerListAdapter adapter = (PlayerListAdapter) listView.getAdapter();
        List<Player> activePlayers = adapter.getActiveSpeakers();
        List<String> activeIds = new ArrayList<>();
        for (Player player : activePlayers) {
            activeIds.add(player.getId());
        }
        // Volume is the seek bar's integer progress, passed through a string and back: progress 35
        // becomes "35", then 35.
        String volume = String.valueOf(volumeSeekBar.getProgress());
        SonosRemoteBroadcast remoteBroadCasting = new SonosRemoteBroadcast();
        remoteBroadCasting.setBroadcastText(utterance);

        remoteBroadCasting.setPlayerIds(activeIds);
        remoteBroadCasting.setVolume(Integer.valueOf(volume));
        VoiceSettingsSharedPrefs instance = VoiceSettingsSharedPrefs.getInstance(getContext());
        String gender = instance.loadGender();
        remoteBroadCasting.setGender(gender);
        Timber.d("setupUI: " + Locale.getDefault().toString());
        // Builds the language code from the default locale by swapping underscores for hyphens, so
        // en_US becomes en-US.
        remoteBroadCasting.setLanguageCode(Locale.getDefault().toString().replace('_','-'));
        remoteBroadCasting.setSpeechRate(instance.loadRate());

        //send message
        Single.create(
                (SingleEmitter<Boolean> emitter) -> {
                    // The credit check, the broadcast call and the balance decrement run in that
                    // order on the IO thread. If broadcast throws, the Single errors before the
                    // decrement and the balance is unchanged. Insufficient credit is a success
                    // with false, not an error.
                    boolean internet = ConnectivityHelper.hasActiveInternetConnection(getContext());
            if (internet){
                        if (PersistentStorage.hasSufficientCredits(getContext())){
                            SonosControlApi.getInstance(AuthManager.getInstance(getContext()).getCredentialSynchronous()).broadcast(remoteBroadCasting);
                            PersistentStorage.decrementBalance(getContext());
                            emitter.onSuccess(true);
                        } else {
                            emitter.onSuccess(false);
                        }
                    } else {
                        Throwable e = new java.lang.Error("No Internet Connection");
                        emitter.onError(e);
                    }
                }
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (Boolean success) -> {
                            // A result for a screen the user has left is dropped: the fragment is detached.
                            if (!isAdded()) return;
                            if (success) {
                                String broadcast_status = getString(R.string.sent);
                                MyTools.showSnack(view, broadcast_status);

                            } else {
                                // With too little credit, the snack offers an action that opens
                                // the billing screen.
                                View.OnClickListener onClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        BillingActivity.launchActivity(getContext(), 0);
                                    }
                                };
                                MyTools.showSnackWithAction(view,getContext().getString(R.string.balance_is_zero_message),onClickListener, getContext().getString(R.string.fill_up_balance));
                            }
                        }, e ->
                        {
                            // Errors that arrive after the fragment has detached are dropped,
                            // because getString needs an attached fragment.
                            if (!isAdded()) return;
                            showSnackBasedOnThrowable(view, e);
                        }
                );
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remote_broadcast_view, container, false);
    }

    /**
     * Forwards the URI to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so each host activity
        // must implement it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed after detach does nothing instead of calling the host
        // the fragment has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
