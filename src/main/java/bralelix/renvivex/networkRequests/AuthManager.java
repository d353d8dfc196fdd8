/*
 * Holds the app's Google sign-in client and the backend credential built from the signed-in
 * account, shared through one lazily created instance. setAccount attaches an account to the
 * credential and creates the credential on first use. getCredentialAsync and
 * getCredentialSynchronous refresh that account through a silent sign-in before handing the
 * credential out. signOut clears the credential, drops the registration wrapper and signs out of
 * Google; a silent sign-in that fails with an ApiException triggers it and reopens the splash
 * screen.
 */
package bralelix.renvivex.networkRequests;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import bralelix.renvivex.MyGoogleAccountCredential;
import bralelix.renvivex.SplashActivity;

import timber.log.Timber;

public class AuthManager {
    // audience for the backend account credential
    private static final String AUDIENCE = "server:client_id:YOUR_WEB_CLIENT_ID";

    private static AuthManager mInstance;
    // used for sso
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID";

    private MyGoogleAccountCredential mCredential;
    private GoogleSignInClient mSignInClient;
    private GoogleSignInAccount mSignInAccount;
    private Context mContext;

    private AuthManager(Context context) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(WEB_CLIENT_ID)
                .requestEmail()
                .build();

        mContext = context;

        mSignInClient = GoogleSignIn.getClient(context, gso);
    }

    /**
     * Keeps only the application context so the singleton does not hold an activity; the context
     * passed on any later call is ignored.
     */
    public static AuthManager getInstance(Context context) {
        if (mInstance != null) {
            return mInstance;
        } else {
            mInstance = new AuthManager(context.getApplicationContext());
            return mInstance;
        }
    }

    public MyGoogleAccountCredential getCredential() {
        return mCredential;
    }

    public GoogleSignInClient getApiClient() {
        return mSignInClient;
    }

    /**
     * Reuses the existing credential when there is one, so every holder of it sees the new
     * account; otherwise it first builds one for AUDIENCE.
     */
    public void setAccount(GoogleSignInAccount account) {
        mSignInAccount = account;

        if (mCredential != null) {
            mCredential.setSelectedAccount(mSignInAccount);
        } else {
            mCredential = MyGoogleAccountCredential.usingAudience(mContext, AUDIENCE);
            mCredential.setSelectedAccount(mSignInAccount);
        }
    }

    /**
     * A null credential makes fromCallable signal an error in RxJava 2, and retry(3) then
     * resubscribes, so the silent sign-in runs up to four times before the error reaches the
     * subscriber.
     */
    public Single<MyGoogleAccountCredential> getCredentialAsync() {
        return  Single.fromCallable(this::signInSilentlyAndSetSigninAccountSync)
                .retry(3)
                .subscribeOn(Schedulers.io());
    }

    @WorkerThread
    private MyGoogleAccountCredential signInSilentlyAndSetSigninAccountSync() {
        Task<GoogleSignInAccount> task = mSignInClient.silentSignIn();

        task.addOnCompleteListener(task1 -> {
            try {
                onTaskComplete(task);
            } catch (ApiException e) {
                e.printStackTrace();
                Timber.e(e, "signInSilentlyAndSetSigninAccountSync: %s - %s" , e.getStatusCode(), e.getStatusMessage());
                signOut(mContext, aVoid -> SplashActivity.startSplashActivity(mContext));
            }
        });

        // block until the silent sign-in has finished
        while (!task.isComplete()) {
            sleep(100);
        }

        // Returns whatever the credential field holds once the task is complete: setAccount sets
        // it on success, and signOut clears it on an ApiException.
        return getCredential();
    }

    private void onTaskComplete(Task<GoogleSignInAccount> completedTask) throws ApiException {
        GoogleSignInAccount account = completedTask.getResult(ApiException.class);
        setAccount(account);
    }

    private void sleep(int timeInMillis) {
        try {
            Thread.sleep(timeInMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @WorkerThread
    public MyGoogleAccountCredential getCredentialSynchronous() {
        // Blocks the calling thread on the retried sign-in, and any failure is logged and turned
        // into a null return.
        Future<MyGoogleAccountCredential> credentialFuture = getCredentialAsync().toFuture();

        try {
            return credentialFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            Timber.e(e, "getCredentialSynchronous: " );
            e.printStackTrace();
        }

        return null;
    }

    public void signOut(Context context, OnSuccessListener<Void> onSuccessListener){
        mCredential = null;

        // Dropping the registration singleton makes its next getInstance call build a new client
        // rather than reuse the one built for the old credential.
        RegistrationApi.close();

        mSignInClient.signOut().addOnSuccessListener(onSuccessListener);
    }
}
