// Stand-in for Google Play services auth (GoogleSignInClient), which is not served. Interactive
// sign-in goes through StandInSignInActivity; silent sign-in answers with the remembered account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Builds sign-in intents aimed at StandInSignInActivity and answers silentSignIn from the account
 * that activity stored, without any network check, so unlike Play services it fails only when
 * nothing is stored, never for a revoked account.
 */
public class GoogleSignInClient {
    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(mContext, StandInSignInActivity.class);
        intent.putExtra(StandInSignInActivity.EXTRA_REQUEST_EMAIL, mOptions.requestEmail);
        if (mOptions.serverClientId != null) {
            intent.putExtra(StandInSignInActivity.EXTRA_SERVER_CLIENT_ID, mOptions.serverClientId);
        }
        return intent;
    }

    /** Completes off the calling thread: with the remembered account, or SIGN_IN_REQUIRED. */
    public Task<GoogleSignInAccount> silentSignIn() {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        runInBackground(() -> {
            GoogleSignInAccount last = SignedInAccounts.last(mContext);
            if (last == null) {
                source.setException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
            } else {
                GoogleSignInAccount account = GoogleSignInAccount.of(last.account, mOptions);
                SignedInAccounts.remember(mContext, account);
                source.setResult(account);
            }
        });
        return source.getTask();
    }

    public Task<Void> signOut() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        runInBackground(() -> {
            SignedInAccounts.forget(mContext);
            source.setResult(null);
        });
        return source.getTask();
    }

    private static void runInBackground(Runnable work) {
        Thread thread = new Thread(work, "standin-sign-in");
        thread.setDaemon(true);
        thread.start();
    }
}
