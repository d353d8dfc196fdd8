/*
 * Shows a status button for MainService and lets the user switch the service on and off.
 * onViewCreated builds a RelativeLayoutObserver over the status panel, binds to the service and
 * sets the button's click handler. That handler either offers the billing screen when the balance
 * is used up or toggles the service. Once connected, the fragment registers as the service's
 * listener and refreshes the button; onNewState keeps it current, and onBalanceIsZero turns the
 * service off. The service reference is static, so all instances share it.
 */
package bralelix.renvivex.Views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import co.renvivex.bralelix.R;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainActivity;
import bralelix.renvivex.MainService;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.model.EnableObservable;

import timber.log.Timber;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class StatusFragment extends Fragment implements MainService.IActivityCallbacks{
    // Tag for the log files
    private static final String TAG = "StatusFragment";

    // The fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String PREF_USER_LEARNED_ENABLE = "enable_learned";

    /**
     * Static, so it is shared by every StatusFragment and is not cleared on disconnect.
     */
    private static MainService mainService;
    private ServiceConnection mConnection;
    private boolean mBound;
    /**
     * Loaded in onCreate; onViewCreated sets it to true the first time it finds it false.
     */
    private boolean mUserLearnedEnable;

    private View mView = null;

    /**
     * Set only when the attached activity is a MainActivity, and stays null otherwise.
     */
    private MainActivity mMainActivity;

    RelativeLayout statusPanel = null;
    /**
     * Built in onViewCreated but never added to the view tree; it only drives the button found in
     * statusPanel.
     */
    RelativeLayoutObserver statusObserver = null;

    public RelativeLayoutObserver getStatusObserver()
    {
        return statusObserver;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StatusFragment.
     */
    public static StatusFragment newInstance( String param1, String param2)
    {
        StatusFragment fragment = new StatusFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public StatusFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach( Activity activity)
    {
        super.onAttach(activity);

        if ( activity instanceof MainActivity )
        {
            mMainActivity = (MainActivity)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Defaults to false when the preference has never been written.
        mUserLearnedEnable = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_ENABLE, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Timber.d("On create view");

        mView = inflater.inflate(R.layout.status_fragment, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Timber.d("On view created");

        // Get a handle to the status panel and the status button inside it
        statusPanel = mView.findViewById(R.id.status_panel);
        // The activity context provides the strings and colours the observer uses for each state.
        statusObserver = new RelativeLayoutObserver(statusPanel, getActivity());
        statusObserver.setupEnvironment();

        // Bind to the MainService
        bindToMainService();

        statusObserver.getTextButton().setOnClickListener((View view1) ->
            {
                Timber.d( "Status clicked");

                // A balance of 0 or less, for example -1, shows a snackbar whose action opens the
                // billing screen. A positive balance toggles the service.
                if (PersistentStorage.retrieveRemainingBalance(getActivity().getApplicationContext()) <= 0) {
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BillingActivity.launchActivity(getActivity(), 0);
                        }
                    };

                    MyTools.showSnackWithAction(view1, getString(R.string.balance_is_zero_message), onClickListener, getString(R.string.fill_up_balance));
                } else {
                    setEnabled();
                }

            }
        );

        // Remember that the user has seen the enable tutorial
        if ( !mUserLearnedEnable )
        {
            // Set on the first view creation whether or not showEnableHelper ever ran; apply
            // writes the preference in the background.
            mUserLearnedEnable = true;

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putBoolean(PREF_USER_LEARNED_ENABLE, true).apply();
        }
    }

    private void bindToMainService() {
        if (!mBound) {
            mConnection = getServiceConnection();

            Intent intent = new Intent(getContext(), MainService.class);

            // Same flags as elsewhere: the service is created if needed and its process gets
            // raised priority. The callbacks arrive later.
            getActivity().bindService(intent, mConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        }
    }

    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                mainService = binder.getService();

                mainService.setListener(StatusFragment.this);

                // statusObserver already exists here, because binding starts only after
                // onViewCreated builds it.
                statusObserver.refreshTextAndIcon();
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mainService keeps its last reference, so later calls can still reach that
                // service after a disconnect.
                mBound = false;
            }
        };
    }

    // Toggle the service depending on its current state
    private void setEnabled()
    {
        // Enabled or searching leads to disabling, and disabled or any other state leads to
        // enabling, so a click while searching stops the search.
        if(MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.enabled
                || MainService.isEnabled.getState() == EnableObservable.SONOFYSTATE.searching) {
            Timber.d("Disabling");
            setEnabled(false);
        } else {
            Timber.d("Enabling");
            setEnabled(true);
        }
    }

    /**
     * Helper method for determining whether the home wifi network has been set
     * @return true if the home wifi network has been set
     */
    public boolean isHomeWifiNetworkSet() {
        // False when no home network is stored or when the stored name is exactly "None". The
        // database is queried twice.
        return (Database.getInstance(getContext()).getHomeWifiNetwork() != null &&
                !Database.getInstance(getContext()).getHomeWifiNetwork().contentEquals("None"));
    }

    /* Enables or disables the MainService. Enabling requires a LAN or wifi connection
        and the home network. */
    public void setEnabled(boolean enable)
    {
        // Before the first connection mainService is null, and the call does nothing in either
        // direction.
        if ( mainService != null)
        {
            if ( enable )
            {
                // Check if the device is connected only via LAN or wifi
                if (!ConnectivityHelper.isConnectedViaLanOrWifi(getContext())) {
                    // Enabling stops here when the device has neither a LAN nor a wifi connection.
                    MyTools.showSnack(mView, getString(R.string.must_be_on_wifi_snack));
                } else if (MainService.isOnHomeNetwork(getContext())) {
                    mainService.enable();
                }
            }
            else
            {
                mainService.disable( true );
            }
        }
    }

    // Shows the tutorial prompt for enabling the service
    public void showEnableHelper(MaterialTapTargetPrompt.PromptStateChangeListener listener)
    {
        Timber.d("showEnableHelper: ");
        // The focal radius equals the status button's width in pixels, while the target is the
        // whole fragment view.
        new MaterialTapTargetPrompt.Builder(getActivity())
                .setFocalRadius((float) statusObserver.getTextButton().getWidth())
                .setBackgroundColour(getResources().getColor(R.color.tutorialBackground))
                .setTarget(mView)
                .setCaptureTouchEventOnFocal(true)
                .setPrimaryTextTypeface(ResourcesCompat.getFont(getActivity().getApplicationContext(), R.font.josefinsans))
                .setPrimaryText(R.string.tutorialEnablePrimary)
                .setSecondaryText(R.string.tutorialEnableSecond)
                .setSecondaryTextTypeface(ResourcesCompat.getFont(getActivity().getApplicationContext(), R.font.josefinsans))
                .setPromptStateChangeListener(listener)
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mainService is static, so it stays referenced after the unbind. It is null until a
        // service connection has fired.
        getActivity().unbindService(mConnection);

        if (mainService != null) {
            mainService.removeListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBalanceIsZero() {
        // Running out of balance turns the service off, using the same path as a user click that
        // disables it.
        setEnabled(false);
    }

    @Override
    public void onNewState(EnableObservable.SONOFYSTATE newState) {
        // The new state is ignored, because refreshTextAndIcon reads the shared state itself.
        statusObserver.refreshTextAndIcon();
    }

    /**
     * Sign-out and tone-sync callbacks need no action in this fragment.
     */
    @Override
    public void onNeedSignOut() {

    }

    @Override
    public void onToneSync(boolean result) {

    }
}
