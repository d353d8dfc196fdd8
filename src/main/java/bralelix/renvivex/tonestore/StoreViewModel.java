/*
 * Holds the tone store's three lists (tones for sale, tones the user bought, tones the user
 * uploaded) as lazily created LiveData and refreshes them from the backend. updateStoreData runs
 * on an RxJava io thread. It checks connectivity, reads the account name and credential, and
 * submits three backend requests to a thread pool. When each request finishes, its listener posts
 * the result into the matching LiveData through a main-thread executor. insertUserTone wraps a
 * single backend insert in an Observable, and onCleared disposes the refresh subscription.
 */
package bralelix.renvivex.tonestore;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import bralelix.renvivex.Helpers.ConnectivityHelper;
import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MainThreadExecutor;
import bralelix.renvivex.MyGoogleAccountCredential;
import bralelix.renvivex.backend2.toneApi.model.Tone;
import bralelix.renvivex.backend2.userToneEndpointApi.model.UserTone;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.PurchasedTonesManager;
import bralelix.renvivex.networkRequests.ToneManager;
import bralelix.renvivex.networkRequests.UserToneApi;

import timber.log.Timber;

public class StoreViewModel extends ViewModel {
    private MutableLiveData<List<Tone>> unBoughtTones;
    private MutableLiveData<List<UserTone>> uploadedTones;
    private MutableLiveData<List<Tone>> boughtTones;
    /**
     * Holds only the subscription from the latest updateStoreData call, because each call
     * overwrites it; onCleared disposes that one.
     */
    Disposable updateDataDisposable;

    /**
     * Each getter creates its LiveData on first call and then returns the same instance, so
     * observers and the refresh listeners always share one object.
     */
    MutableLiveData<List<Tone>> getUnBoughtTones() {
        if (unBoughtTones == null) {
            unBoughtTones = new MutableLiveData<>();
        }
        return unBoughtTones;
    }

    MutableLiveData<List<UserTone>> getUploadedTones() {
        if (uploadedTones == null) {
            uploadedTones = new MutableLiveData<>();
        }
        return uploadedTones;
    }

    public MutableLiveData<List<Tone>> getBoughtTones() {
        if (boughtTones == null) {
            boughtTones = new MutableLiveData<>();
        }
        return boughtTones;
    }

    /**
     * The credential lookup and the insert run inside the emitter callback, so they execute on
     * whatever thread subscribes; callers such as UploadToneFragment add
     * subscribeOn(Schedulers.io()). RxJava delivers an exception thrown here as onError.
     */
    public Observable<UserTone> insertUserTone(UserTone userTone, Context context) {
        return Observable.create(observableEmitter -> {
            observableEmitter.onNext(UserToneApi.Companion.getInstance(AuthManager.getInstance(context).getCredentialSynchronous()).insertNewUserTone(userTone));
            observableEmitter.onComplete();
        });
    }

    public void updateStoreData(Context context) {
        updateDataDisposable = Single.create((SingleEmitter<Boolean> emitter) -> {
            try {
                // Without a connection the Single errors with "No internet" and no LiveData is
                // touched, so observers keep whatever value they last received.
                if (ConnectivityHelper.hasActiveInternetConnection(context)) {

                    String email = Database.getInstance(context).getSetting().getAccountName();
                    MyGoogleAccountCredential credential = AuthManager.getInstance(context).getCredentialSynchronous();
                    // Each refresh builds its own cached pool so the three requests run in
                    // parallel instead of one after another.
                    ListeningExecutorService executorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
                    ListenableFuture<List<Tone>> futureUnboughtTones = executorService.submit(() -> ToneManager.getPaidTonesFromCloud(credential));
                    ListenableFuture<List<UserTone>> futureUploadedTones = executorService.submit(() -> UserToneApi.Companion.getInstance(credential).listAllUserTones(email));
                    ListenableFuture<List<Tone>> futureBoughtTones = executorService.submit(() -> PurchasedTonesManager.getBoughtTonesByUser(email, credential));
                    MainThreadExecutor mainThreadExecutor = new MainThreadExecutor();
                    // The listener runs only after the future completes, so get() returns at once
                    // here. A failed request only prints its stack trace and leaves that one
                    // LiveData unchanged, independent of the other two.
                    futureUnboughtTones.addListener(() -> {
                        try {
                            getUnBoughtTones().postValue(futureUnboughtTones.get());
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }, mainThreadExecutor);

                    futureBoughtTones.addListener(() -> {
                        try {
                            getBoughtTones().postValue(futureBoughtTones.get());
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }, mainThreadExecutor);

                    futureUploadedTones.addListener(() -> {
                        try {
                            List<UserTone> receivedTones = futureUploadedTones.get();
                            for (UserTone tone : receivedTones) {
                                Timber.d("updateStoreData: %s", tone.getToneName());
                                Timber.d("updateStoreData: %s", tone.getUrl());
                            }
                            getUploadedTones().postValue(receivedTones);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }, mainThreadExecutor);

                    // Success here only means the three requests were submitted; their results
                    // arrive later through the listeners above.
                    emitter.onSuccess(true);
                } else {
                    emitter.onError(new Throwable("No internet"));
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

        }).subscribeOn(Schedulers.io())
                .subscribe(aBoolean -> {

                }, e -> {
                    Timber.e(e, "accept: ");
                });
    }

    @Override
    public void onCleared() {
        // Disposing ends the Single's subscription, but requests already handed to the executor
        // are separate futures and are not cancelled by it.
        if (updateDataDisposable != null)
            updateDataDisposable.dispose();
    }

    private List<Tone> getUnBoughtTones(TonesPackage tonesPackage) {
        List<Tone> allTones = new ArrayList<>(tonesPackage.tonesForPurchase);
        allTones.removeAll(tonesPackage.boughtTones);
        return allTones;
    }

    class TonesPackage {
        public List<Tone> boughtTones;
        public List<Tone> tonesForPurchase;
        public List<UserTone> uploadedTones;

        public TonesPackage(List<Tone> boughtTones, List<Tone> tonesForPurchase, List<UserTone> uploadedTones) {
            this.boughtTones = boughtTones;
            this.tonesForPurchase = tonesForPurchase;
            this.uploadedTones = uploadedTones;
        }
    }
}
