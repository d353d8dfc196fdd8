// Stand-in for Google Play services auth (GooglePlayServicesAvailabilityException), which is not served.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    /** Read by google-api-client-android's GooglePlayServicesAvailabilityIOException. */
    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
