// Stand-in for Google Play services auth (UserRecoverableAuthException), which is not served.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** Read by google-api-client-android's UserRecoverableAuthIOException. */
    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
