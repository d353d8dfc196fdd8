// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions: runtime permission requests as an Observable,
// through a headless platform fragment (works with any Activity).
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {
    private static final String TAG = "RxPermissionsStandIn";

    private final Activity mActivity;

    public RxPermissions(@NonNull Activity activity) {
        mActivity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Subscribe on the main thread. Emits one value and completes: true if every permission is (or becomes) granted. Missing
     * permissions are asked from the platform; the answer arrives from onRequestPermissionsResult.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.<Boolean>create(emitter -> {
            final List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            getFragment().request(missing.toArray(new String[0]), emitter);
        });
    }

    private PermissionsFragment getFragment() {
        FragmentManager fm = mActivity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        return fragment;
    }

    /** Headless fragment that owns the pending requests. */
    public static class PermissionsFragment extends Fragment {
        private final List<ObservableEmitter<Boolean>> mPending = new ArrayList<>();

        public PermissionsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        void request(String[] permissions, ObservableEmitter<Boolean> emitter) {
            mPending.add(emitter);
            requestPermissions(permissions, 42 + mPending.size() - 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            int index = requestCode - 42;
            if (index < 0 || index >= mPending.size() || mPending.get(index) == null) {
                return;
            }
            ObservableEmitter<Boolean> emitter = mPending.set(index, null);
            // An empty result means the request was interrupted; that is not a grant.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            emitter.onNext(granted);
            emitter.onComplete();
        }
    }
}
