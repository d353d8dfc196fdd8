// Stand-in for Google Play services auth (GoogleSignInOptions), which is not served.
package com.google.android.gms.auth.api.signin;

/**
 * Keeps only a server client ID and an email flag; unlike Play services, the builder offers no
 * profile, ID or scope requests.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    final String serverClientId;
    final boolean requestEmail;

    private GoogleSignInOptions(String serverClientId, boolean requestEmail) {
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
    }

    boolean requestsIdToken() {
        return serverClientId != null;
    }

    public static final class Builder {
        private String mServerClientId;
        private boolean mRequestEmail;

        public Builder(GoogleSignInOptions options) {
            mServerClientId = options.serverClientId;
            mRequestEmail = options.requestEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mServerClientId, mRequestEmail);
        }
    }
}
