/*
 * Entry screen that decides whether a returning user can go straight to MainActivity or must sign
 * in with Google, and sends a user with no local Setting towards the intro screen. onCreate starts
 * three Glide downloads of intro images. onStart reads the local Setting and the last Google
 * account off the main thread, then reuses stored credentials, starts the Google sign-in flow, or
 * waits for the downloads before revealing the sign-in button. The sign-in result comes back
 * through onActivityResult to handleSignInResult, which either matches the account against the
 * local Setting or pulls, caches and pushes the cloud registration record before opening
 * MainActivity. mProgressDialog and mSignInButton are shared by all these paths, and the failure
 * handlers show the button with a retry snackbar that restarts the sign-in flow.
 */
package bralelix.renvivex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import co.renvivex.bralelix.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.Exceptions.NoInternetException;
import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Constants;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.backend2.userEndpointApi.model.RenvivexUser;
import bralelix.renvivex.model.Setting;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.RegistrationApi;
import bralelix.renvivex.voice.VoiceSettingsSharedPrefs;

import timber.log.Timber;

public class SplashActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /**
     * Request code for the Google sign-in intent, matched in onActivityResult to route the
     * returned data to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "SplashActivity";
    /**
     * Balance stored locally when a signed-in account has no cloud registration record yet.
     */
    public static final int INITIAL_BALANCE = 25;
    /**
     * Request code passed to the Play services error dialog, so that its outcome re-enters
     * onActivityResult and sign-in can be retried once services become available.
     */
    private static final int PLAY_SERVICES_REQUEST_ID = 9002;
    /**
     * Upper bound in milliseconds on waiting for all three intro image futures before the sign-in
     * button is revealed anyway.
     */
    public static final int RETRIEVE_GIF_TIMEOUT = 3000;
    /**
     * Created lazily by showProgressDialog and reused by every path after that; onDestroy
     * dismisses it.
     */
    private MaterialDialog mProgressDialog;
    private FloatingTextButton mSignInButton;
    /**
     * Futures started in onCreate and only blocked on in waitForFuturesAndSetUpSignInButton.
     */
    private FutureTarget<Drawable> mRetrieveSecondSlideGifFuture;
    private FutureTarget<Drawable> mRetrieveFirstSlideGifFuture;
    private FutureTarget<Drawable> mRetrieveThirdSlideGifFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //full screen
        setSystemUiFlags(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, true);
        setFullscreenFlags(true);

        // The downloads begin here, before the layout is set, so they run on Glide's threads while
        // onStart checks the database.
        mRetrieveSecondSlideGifFuture = getDrawableFutureTarget(Constants.INTRO_SLIDES_URL + "not_broadcast_gif.gif");
        mRetrieveFirstSlideGifFuture = getDrawableFutureTarget(Constants.INTRO_SLIDES_URL + "slide1.png");
        mRetrieveThirdSlideGifFuture = getDrawableFutureTarget(Constants.INTRO_SLIDES_URL + "not_settings.gif");

        setContentView(R.layout.activity_splash);
        mSignInButton = findViewById(R.id.sign_in_button);
        // Stays hidden until onStart has decided that the user must go through the intro, or until
        // a failure handler reveals it.
        mSignInButton.setVisibility(View.INVISIBLE);
        // Leaves the splash screen for the intro and finishes this activity.
        mSignInButton.setOnClickListener(view -> startIntroActivity());
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onStart() {
        super.onStart();

        // Set by the caller that launched this activity; when it is absent, the stored state
        // decides which path to take.
        String origin = getIntent().getStringExtra("Origin");

        // A non-null origin other than "IntroActivity" does nothing here.
        if (origin != null) {
            if (origin.contentEquals("IntroActivity"))
                onStartFromIntroActivity();

        } else {

            // Database and Google account lookups run on the io scheduler, and the decision is
            // made on the main thread with both results packed into a SettingsHolder.
            Single.create((SingleEmitter<SettingsHolder> emitter) -> {
                Database instance = Database.getInstance(getApplicationContext());
                if(instance == null){
                    Timber.e(new Throwable("How is this null??"), "onStart: How is this null?? ");
                }

                // Waits up to 5 × 200 ms, about one second, for the database to finish creating;
                // after that the setting is read whether or not it is ready.
                int retryCount = 5;
                while(!instance.isCreated() && retryCount > 0){
                    Thread.sleep(200);
                    Timber.d("onStart: Database not ready yet");
                    retryCount--;
                }
                Setting setting = Database.getInstance(getApplicationContext()).getSetting();
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(SplashActivity.this);
                emitter.onSuccess(new SettingsHolder(setting, account));
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> {
                        Setting setting = value.mSetting;
                        GoogleSignInAccount signInAccount = value.mSignInAccount;

                        // A stored Setting means the user has signed in before, so the intro is
                        // skipped.
                        if (setting != null) {
                            mSignInButton.setVisibility(View.INVISIBLE);
                            showProgressDialog();
                            // Stored credentials are reused only when the last Google account's
                            // email equals the account name kept in the Setting; any mismatch, or
                            // a missing account or email, goes through a fresh sign-in.
                            if (signInAccount != null && signInAccount.getEmail() != null && signInAccount.getEmail().contentEquals(setting.getAccountName())) {
                                AuthManager authManager = AuthManager.getInstance(SplashActivity.this.getApplicationContext());

                                //establish creds
                                authManager.getCredentialAsync().subscribe(credential -> {
                                    goToMainActivity();
                                }, throwable -> {
                                    //if unsuccessful, startSignInFlow and retry
                                    startSignInFlow();
                                });
                            } else {
                                startSignInFlow();
                            }
                        } else {
                            //else wait for the futures to complete and set up the sign in button
                            waitForFuturesAndSetUpSignInButton();
                        }
                    }, throwable -> {
                        // Any exception from the background lookup lands here; the snackbar's
                        // retry action runs startSignInFlow through callback.
                        Timber.e(throwable, "accept: Major error while trying to initialize db");
                        MyTools.showSnackWithAction(findViewById(android.R.id.content),
                                SplashActivity.this.getString(R.string.signInFailedSnackText),
                                callback,
                                SplashActivity.this.getString(R.string.snackRetryActionText));
                        mSignInButton.setVisibility(View.VISIBLE);
                    });
        }
    }

    private void onStartFromIntroActivity() {

        // Coming back from the intro, the intro images are no longer needed, so both Glide caches
        // are cleared before signing in.
        mSignInButton.setVisibility(View.INVISIBLE);
        //Has to be called from main thread per Glide documentation
        Glide.get(getApplicationContext()).clearMemory();
        // Glide requires disk cache clearing off the main thread, so it runs on the computation
        // scheduler; its result is ignored and sign-in starts without waiting for it.
        Single.create(emitter -> {
            Glide.get(getApplicationContext()).clearDiskCache();
            emitter.onSuccess("Done");
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();

        startSignInFlow();
    }

    /**
     * Starts MainActivity and finishes this activity 5 ms later from a Timer thread instead of
     * calling finish directly.
     */
    private void goToMainActivity() {
        MainActivity.startMainActivity(getApplicationContext());
        TimerTask finishTask = new TimerTask() {
            @Override
            public void run() {
                SplashActivity.this.finish();
            }
        };
        new Timer().schedule(finishTask, 5);
    }

    /**
     * Builds an indeterminate dialog with the "signing in" text; it is only built, and
     * showProgressDialog is the one that shows it.
     */
    private MaterialDialog getProgressDialog() {
        MaterialDialog.Builder progBuilder = new MaterialDialog.Builder(this)
                .content(R.string.signing_in)
                .typeface(ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans_regular), ResourcesCompat.getFont(getApplicationContext(), R.font.josefinsans_regular))
                .contentColor(this.getResources().getColor(R.color.accent))
                .widgetColor(this.getResources().getColor(R.color.gold))
                .progress(true, 0)
                .progressIndeterminateStyle(false);
        return progBuilder.build();
    }

    /**
     * Carries both background results to the main thread, because a Single emits a single value;
     * either field may be null.
     */
    class SettingsHolder {
        Setting mSetting;
        GoogleSignInAccount mSignInAccount;

        SettingsHolder(Setting setting, GoogleSignInAccount signInAccount) {
            this.mSetting = setting;
            this.mSignInAccount = signInAccount;
        }
    }

    @SuppressLint("CheckResult")
    private void waitForFuturesAndSetUpSignInButton() {
        //run the blocking .get calls on a separate thread
        Single.create((SingleEmitter<Boolean> emitter) -> {
            try {
                mRetrieveFirstSlideGifFuture.get();
                mRetrieveSecondSlideGifFuture.get();
                mRetrieveThirdSlideGifFuture.get();

                Timber.d("subscribe: all futures completed");
                //Complete
                emitter.onSuccess(true);

            } catch (Exception e) {
                //error, the button is still set visible by the subscriber
                emitter.onError(e);
            }
        }).timeout(RETRIEVE_GIF_TIMEOUT, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> mSignInButton.setVisibility(View.VISIBLE), throwable -> mSignInButton.setVisibility(View.VISIBLE));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context such as the application
     * context, and SINGLE_TOP reuses an instance already on top of the stack.
     */
    public static void startSplashActivity(Context context) {
        Intent splashActivityIntent = new Intent(context, SplashActivity.class);
        splashActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(splashActivityIntent);
    }

    /**
     * Submits a Glide load and returns a future that yields the drawable when get is called.
     */
    private FutureTarget<Drawable> getDrawableFutureTarget(String url) {
        return Glide.with(getApplicationContext())
                .load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Timber.e(e, "onLoadFailed:");
                        // Returning true marks the failure as handled inside the listener after
                        // logging it.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Timber.d("onResourceReady: ");
                        // Returning false lets Glide hand the drawable on to the target as usual.
                        return false;
                    }
                }).submit();
    }

    @Override
    protected void onDestroy() {
        // The dialog may never have been created if no path called showProgressDialog.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Immersive sticky mode exists only from KitKat on, so older devices keep just the layout
     * flags set in onCreate.
     */
    private void setFullscreenFlags(boolean toggleOn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setSystemUiFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN, toggleOn);
        }
    }

    /**
     * Reads the current decor view flags and then sets or clears only the given bits; for example,
     * with A|B set, passing B|C with toggleOn adds C to give A|B|C, while toggleOn false removes B
     * and C to leave A.
     */
    private void setSystemUiFlags(int flags, boolean toggleOn) {
        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        newUiOptions = toggleOn ? newUiOptions | flags : newUiOptions & ~flags;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dontneed, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Does the same as the lambda set on the button in onCreate: it opens the intro and finishes.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sign_in_button) {
            Timber.d("onClick: I'm here");

            startIntroActivity();

        }
    }


    /**
     * Finishing removes the splash screen from the back stack, so backing out of the intro does
     * not return here.
     */
    private void startIntroActivity() {
        Intent signInIntent = new Intent(getApplicationContext(), MaterialIntroActivity.class);
        startActivity(signInIntent);
        finish();
    }

    /**
     * Retry action shared by every snackbar on this screen; it restarts sign-in from the Play
     * services check.
     */
    View.OnClickListener callback = view -> startSignInFlow();

    /**
     * Shows the progress dialog, then checks Play services; when they are unavailable, the dialog
     * is dismissed and Google's resolution dialog is shown, with its result arriving under
     * PLAY_SERVICES_REQUEST_ID.
     */
    private void startSignInFlow() {

        try {
            showProgressDialog();

            int isPlayAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

            if (isPlayAvailable != ConnectionResult.SUCCESS) {
                mProgressDialog.dismiss();
                GoogleApiAvailability.getInstance().getErrorDialog(this, isPlayAvailable, PLAY_SERVICES_REQUEST_ID).show();
            } else {

                startGoogleSigninActivity();
            }
        } catch (Exception ex) {
            // Exceptions from the check or the intent launch are only logged.
            Timber.e(ex);
        }
    }

    private void startGoogleSigninActivity() {
        // The sign-in intent comes from the AuthManager singleton's client, and its result returns
        // under RC_SIGN_IN.
        Intent signInIntent = AuthManager.getInstance(getApplicationContext()).getApiClient().getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void showProgressDialog() {
        // Creates the dialog once; calling this again only re-shows the same instance.
        if (mProgressDialog == null) {
            mProgressDialog = getProgressDialog();
        }

        mProgressDialog.show();
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Timber.d("API client connection failed " + connectionResult.getErrorMessage());
        Timber.e(new Throwable("API Client connection failed " + connectionResult.getErrorMessage()));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in results always go to handleSignInResult, including a null result, which is
        // treated as a failure there.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == PLAY_SERVICES_REQUEST_ID) {
            Timber.d("onActivityResult: " + resultCode);
            // resultCode is only logged, and availability is checked again instead; if services
            // are still missing, nothing further happens.
            int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

            if (isAvailable == ConnectionResult.SUCCESS) {
                startGoogleSigninActivity();
            }
        }
    }

    @SuppressLint("CheckResult")
    private void handleSignInResult(GoogleSignInResult result) {
        // On success, the account is first registered with AuthManager so that getCredential on
        // the next line is built for this account.
        if (result != null && result.isSuccess()) {

            //check if the logged in account has the same email as the account storing in db
            GoogleSignInAccount signInAccount = result.getSignInAccount();
            AuthManager.getInstance(getApplicationContext())
                    .setAccount(signInAccount);
            MyGoogleAccountCredential credential = AuthManager.getInstance(getApplicationContext()).getCredential();

            Setting setting = getSettingFromLocalDb();
            // Same-email check as in onStart: a matching local Setting means no cloud round trip
            // is needed.
            if (setting != null && setting.getAccountName().contentEquals(result.getSignInAccount().getEmail())) {
                MainActivity.startMainActivity(getApplicationContext());
                finish();
            } else {

                // Pulls the cloud record and then applies it in a chained Single, so both steps,
                // each with network calls, run on the io scheduler; any exception from either,
                // including NoInternetException, goes to handleError.
                Single.fromCallable(() -> pullCloudRegistrationByAcct(signInAccount, credential))
                        .flatMap(new Function<ReturnObject, SingleSource<Boolean>>() {

                            @Override
                            public SingleSource<Boolean> apply(ReturnObject returnObject) throws Exception {

                                return Single.fromCallable(() -> handleRegistrationRecord(signInAccount, returnObject));
                            }
                        })
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(b -> {
                    MainActivity.startMainActivity(getApplicationContext());
                    finish();
                }, throwable -> {
                    handleError(throwable);
                });
            }
        } else {
            handleFailedSignIn(result);
        }
    }


    /**
     * If reading the setting throws, local state is cleared through signout and the read is tried
     * once more; an exception on the second read propagates to the caller.
     */
    private Setting getSettingFromLocalDb() {
        Setting setting = null;
        try {
            setting = Database.getInstance(getApplicationContext()).getSetting();
        } catch (Exception e) {
            Timber.e(e, "handleSignInResult: ");
            Database.getInstance(getApplicationContext()).signout();
            setting = Database.getInstance(getApplicationContext()).getSetting();
        }
        return setting;
    }

    //if signin failed
    private void handleFailedSignIn(GoogleSignInResult result) {
        //retry option
        try {

            // Offers a retry through callback and puts the sign-in button back, so the user can
            // try again either way.
            MyTools.showSnackWithAction(findViewById(android.R.id.content),
                    getString(R.string.signInFailedSnackText),
                    callback,
                    getString(R.string.snackRetryActionText));
            mProgressDialog.dismiss();
            mSignInButton.setVisibility(View.VISIBLE);

            // Looks up the installed Play services version only for logging; a
            // NameNotFoundException from this lookup is caught below and logged.
            int versionCode = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
            Timber.d("handleSignInResult: Play services version: " + versionCode);
            if (result != null) {
                Timber.d("handleSignInResult: Result status: " + result.getStatus().toString());
                Timber.e(new Exception(result.toString()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Timber.e(e);
        }
    }

    /**
     * Dismisses the dialog and shows the sign-in button before the retry snackbar, so the screen
     * never stays stuck on the spinner after a failed cloud step.
     */
    private void handleError(Throwable throwable) {
        Timber.e("accept: %s", throwable.toString());
        mProgressDialog.dismiss();
        mSignInButton.setVisibility(View.VISIBLE);
        // The offline message is chosen only for NoInternetException; every other error gets the
        // generic failure text.
        String messageString = throwable instanceof NoInternetException ? getString(R.string.signInFailedSnackText) : getString(R.string.failed_signin);
        MyTools.showSnackWithAction(findViewById(android.R.id.content),
                messageString,
                callback,
                "RETRY");

        Timber.e(new Exception("Failed to sign in" + throwable.toString()));
    }

    /**
     * A record from the cloud is cached locally and then written back; without one, a local
     * Setting with INITIAL_BALANCE is created and inserted as a new record. Both branches use the
     * credential carried in validationObj. It returns true whenever no exception is thrown, and
     * failures surface as IOException.
     */
    private boolean handleRegistrationRecord(GoogleSignInAccount signInAccount, ReturnObject validationObj) throws IOException {
        if (validationObj.getRegistrationRecord() != null) {

            cacheRegistrationRecordData(validationObj);

            RegistrationApi registrationApi = RegistrationApi.getInstance(getApplicationContext(), validationObj.getCredential());
            registrationApi.updateRegistrationToCloud();

        } else {
            //no record in the cloud yet, create one from the signed in account and insert it
            createRegistrationRecordFromGoogleAccount(signInAccount);

            RegistrationApi registrationApi = RegistrationApi.getInstance(getApplicationContext(), validationObj.getCredential());
            registrationApi.insertNewRegistrationToCloud();
        }
        return true;
    }


    @NonNull
    private ReturnObject pullCloudRegistrationByAcct(GoogleSignInAccount signInAccount, MyGoogleAccountCredential credential) throws IOException, NoInternetException {


        ReturnObject validationObject = new ReturnObject();

        // The connection is checked before any network call so that handleError can tell an
        // offline failure apart from other ones.
        if (!ConnectivityHelper.hasActiveInternetConnection(getApplicationContext())) {
            Timber.e("Does not have internet connection");
            throw new NoInternetException();
        }


        RegistrationApi registrationApi = RegistrationApi.getInstance(getApplicationContext(), credential);
        // The record is looked up by the account's email; a null result is what
        // handleRegistrationRecord treats as having no registration yet.
        RenvivexUser registrationRecord = registrationApi.pullRegistrationFromCloud(signInAccount.getEmail());

        validationObject.setSuccess(true);
        validationObject.setCredential(credential);
        validationObject.setRegistrationRecord(registrationRecord);

        return validationObject;
    }

    //create local settings record from signed in user
    private void createRegistrationRecordFromGoogleAccount(GoogleSignInAccount signInAccount) {

        //no registration existed yet, so store the default initial balance
        PersistentStorage.storeRemainingBalance(INITIAL_BALANCE, getApplicationContext());
        // Builds and saves the local Setting from the signed-in account, which is what the email
        // checks in onStart and handleSignInResult compare against on later launches.
        Setting.initAndPersistSettingWithLoggedInAcct(getApplicationContext(), signInAccount);
    }

    private void cacheRegistrationRecordData(ReturnObject validationObj) {

        // Overwrites the local Setting and balance with the cloud values, so the next launch takes
        // the stored-credentials path.
        Database.getInstance(getApplicationContext())
                .createSettingFromRegRecord(validationObj.getRegistrationRecord());
        PersistentStorage.storeRemainingBalance(validationObj.getRegistrationRecord().getRemainingNotifications(), getApplicationContext());

        Long lat = validationObj.getRegistrationRecord().getLat();

        // Only the two values checked below change the family preferences; a null or any other
        // value leaves what was saved before.
        if (null != lat) {

            if (lat == 23L) {
                //user registered family
                VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).saveFamilyStatus(true);
                VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).saveFamilyMemberType(VoiceSettingsSharedPrefs.FamilyMember.HEAD);
            } else if (lat == 11L) {
                //user registered as family member
                VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).saveFamilyStatus(true);
                VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).saveFamilyMemberType(VoiceSettingsSharedPrefs.FamilyMember.MEMBER);
            }
        }

        // Read back from preferences, so a family status saved on an earlier run also triggers the
        // member list update.
        boolean isFamily = VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).loadFamilyStatus();

        if (isFamily) {
            // The home wifi field holds semicolon-separated entries; a set is used, so for "a;b;a"
            // the saved members are {a, b}.
            String[] familyMemberWifiSsids = validationObj.getRegistrationRecord().getHomeWifiNetwork().split(";");
            HashSet<String> familyMembers = new HashSet<>();
            Collections.addAll(familyMembers, familyMemberWifiSsids);
            VoiceSettingsSharedPrefs.getInstance(getApplicationContext()).saveFamilyMembers(familyMembers);
        }
    }

    /**
     * Result of the cloud lookup handed to handleRegistrationRecord, together with the credential
     * it used.
     */
    private class ReturnObject {
        private boolean success;
        private RenvivexUser registrationRecord;

        /**
         * Credential the lookup was made with, reused for the RegistrationApi update or insert
         * calls.
         */
        private MyGoogleAccountCredential mCredential;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public RenvivexUser getRegistrationRecord() {
            return registrationRecord;
        }

        public void setRegistrationRecord(RenvivexUser registrationRecord) {
            this.registrationRecord = registrationRecord;
        }

        public void setCredential(MyGoogleAccountCredential credential) {
            mCredential = credential;
        }

        public MyGoogleAccountCredential getCredential() {
            return mCredential;
        }
    }
}
