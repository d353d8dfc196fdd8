// Part of the Google sign-in stand-in: remembers the signed-in account in SharedPreferences, as
// Play services remembers it across launches.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

final class SignedInAccounts {
    private static final String PREFS = "standin_google_sign_in";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ID_TOKEN = "id_token";

    private SignedInAccounts() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void remember(Context context, GoogleSignInAccount account) {
        prefs(context).edit()
                .putString(KEY_ACCOUNT, account.account)
                .putString(KEY_EMAIL, account.getEmail())
                .putString(KEY_ID_TOKEN, account.getIdToken())
                .commit();
    }

    /** The remembered account as it was signed in, or null. */
    static GoogleSignInAccount last(Context context) {
        SharedPreferences prefs = prefs(context);
        String account = prefs.getString(KEY_ACCOUNT, null);
        if (account == null) return null;
        return new GoogleSignInAccount(account, prefs.getString(KEY_EMAIL, null),
                prefs.getString(KEY_ID_TOKEN, null));
    }

    static void forget(Context context) {
        prefs(context).edit().clear().commit();
    }
}
