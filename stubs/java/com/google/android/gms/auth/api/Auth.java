// Stand-in for Google Play services auth (com.google.android.gms.auth.api.Auth), which is not served.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = GoogleSignInResult::fromResultIntent;

    private Auth() {
    }
}
