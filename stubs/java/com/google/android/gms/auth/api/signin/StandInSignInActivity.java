// Stand-in for the Google sign-in screen of Play services, which is not served. It shows nothing
// and finishes at once: with RESULT_OK and the account named by the system property
// "renvivex.signin.account" (default "user@example.com"), or, when that property is empty, with
// RESULT_CANCELED and a failure status. A successful sign-in is remembered (SignedInAccounts).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;

public class StandInSignInActivity extends Activity {
    public static final String ACCOUNT_PROPERTY = "renvivex.signin.account";
    static final String DEFAULT_ACCOUNT = "user@example.com";

    static final String EXTRA_REQUEST_EMAIL = "standin.signin.request_email";
    static final String EXTRA_SERVER_CLIENT_ID = "standin.signin.server_client_id";
    static final String EXTRA_ACCOUNT = "standin.signin.account";
    static final String EXTRA_EMAIL = "standin.signin.email";
    static final String EXTRA_ID_TOKEN = "standin.signin.id_token";
    static final String EXTRA_STATUS_CODE = "standin.signin.status_code";
    static final String EXTRA_STATUS_MESSAGE = "standin.signin.status_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = System.getProperty(ACCOUNT_PROPERTY, DEFAULT_ACCOUNT);
        Intent result = new Intent();
        if (account.isEmpty()) {
            result.putExtra(EXTRA_STATUS_CODE, CommonStatusCodes.ERROR);
            result.putExtra(EXTRA_STATUS_MESSAGE, "No account to sign in with");
            setResult(RESULT_CANCELED, result);
        } else {
            Intent request = getIntent();
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            if (request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false)) builder.requestEmail();
            if (request.hasExtra(EXTRA_SERVER_CLIENT_ID)) {
                builder.requestIdToken(request.getStringExtra(EXTRA_SERVER_CLIENT_ID));
            }
            GoogleSignInAccount signedIn = GoogleSignInAccount.of(account, builder.build());
            SignedInAccounts.remember(this, signedIn);
            result.putExtra(EXTRA_STATUS_CODE, CommonStatusCodes.SUCCESS);
            result.putExtra(EXTRA_ACCOUNT, signedIn.account);
            result.putExtra(EXTRA_EMAIL, signedIn.getEmail());
            result.putExtra(EXTRA_ID_TOKEN, signedIn.getIdToken());
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
