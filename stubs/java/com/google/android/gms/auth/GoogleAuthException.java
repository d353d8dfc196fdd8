// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthException), which is not served.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
