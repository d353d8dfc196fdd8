// Stand-in for Google Play services auth (GoogleSignInResult), which is not served.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Pairs a status with an account decoded by fromResultIntent, a factory Play services lacks; a
 * missing status extra reads as CANCELED, and the account stays null unless the status succeeds.
 */
public class GoogleSignInResult implements Result {
    private final GoogleSignInAccount mAccount;
    private final Status mStatus;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        mAccount = account;
        mStatus = status;
    }

    /** Reads the result StandInSignInActivity returned. A missing intent counts as cancelled. */
    public static GoogleSignInResult fromResultIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED));
        }
        Status status = new Status(
                data.getIntExtra(StandInSignInActivity.EXTRA_STATUS_CODE, CommonStatusCodes.CANCELED),
                data.getStringExtra(StandInSignInActivity.EXTRA_STATUS_MESSAGE));
        String account = data.getStringExtra(StandInSignInActivity.EXTRA_ACCOUNT);
        if (!status.isSuccess() || account == null) {
            return new GoogleSignInResult(null, status);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(account,
                data.getStringExtra(StandInSignInActivity.EXTRA_EMAIL),
                data.getStringExtra(StandInSignInActivity.EXTRA_ID_TOKEN)), status);
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "GoogleSignInResult{" + mStatus + ", " + mAccount + "}";
    }
}
