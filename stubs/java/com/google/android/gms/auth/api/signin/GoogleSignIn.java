// Stand-in for Google Play services auth (GoogleSignIn), which is not served.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    /** The account remembered from the last successful sign-in, or null after sign-out. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return SignedInAccounts.last(context);
    }
}
