// Stand-in for Google Play services auth (GoogleSignInAccount), which is not served.
// The account is named by the system property "renvivex.signin.account"; its ID token is derived
// from the account name.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleSignInAccount {
    static final String TOKEN_PREFIX = "standin-id-token.";

    final String account;
    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String account, String email, String idToken) {
        this.account = account;
        mEmail = email;
        mIdToken = idToken;
    }

    /** The account as a client with these options receives it. */
    static GoogleSignInAccount of(String account, GoogleSignInOptions options) {
        return new GoogleSignInAccount(account, options.requestEmail ? account : null,
                options.requestsIdToken() ? idTokenFor(account) : null);
    }

    static String idTokenFor(String account) {
        return TOKEN_PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(account.getBytes(StandardCharsets.UTF_8));
    }

    public String getEmail() {
        return mEmail;
    }

    /** The part of the account name before '@'. */
    public String getDisplayName() {
        int at = account.indexOf('@');
        return at > 0 ? account.substring(0, at) : account;
    }

    /** The stand-in accounts have no profile photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    public String getIdToken() {
        return mIdToken;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + account + "}";
    }
}
