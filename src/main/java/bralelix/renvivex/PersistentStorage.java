/*
 * Keeps the credit balance and the last purchase token in the default SharedPreferences, and
 * pushes each stored balance to subscribers through a static Observable. Subscribing delivers the
 * current balance at once. decrementBalance lowers the stored value and reports it to
 * RegistrationApi.
 */
package bralelix.renvivex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.networkRequests.AuthManager;
import bralelix.renvivex.networkRequests.RegistrationApi;

import timber.log.Timber;

public class PersistentStorage {

    private static final String REMAINING_BALANCE_STORE = "co.renvivex.bralelix.remaining_balance";
    private static final String LATEST_PURCHASE_TOKEN = "co.renvivex.bralelix.latest_purchase_token";

    /**
     * Shared across the process; observers stay registered until removeObserver is called.
     */
    private static BalanceObservable balanceObservable = new BalanceObservable();

    public static class BalanceObservable extends Observable {
        public void update(int value) {
            // notifyObservers sends nothing unless setChanged was called first, so this pairing
            // makes every update reach observers.
            setChanged();
            notifyObservers(value);
        }
    }

    public static void subscribeToBalanceObservable(Observer observer, Context context) {

        balanceObservable.addObserver(observer);
        // Goes through update, so every registered observer, not only the new one, receives the
        // current balance.
        balanceObservable.update(retrieveRemainingBalance(context));
    }

    public static void removeObserver(Observer observer) {
        balanceObservable.deleteObserver(observer);
    }

    public static void clear(Context context) {
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Clears the whole default preferences file, including keys stored there by other code.
        preferencesEditor.clear();
        preferencesEditor.apply();
    }

    public static void storeRemainingBalance(int value, Context context) {

        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putInt(REMAINING_BALANCE_STORE, value);
        preferencesEditor.apply();

        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after sees the new balance.
        balanceObservable.update(value);
    }

    public static int retrieveRemainingBalance(Context context) {

        SharedPreferences retrievedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 0 when nothing was stored, so hasSufficientCredits then returns false.
        return retrievedPreferences.getInt(REMAINING_BALANCE_STORE, 0);
    }

    /** Return the empty string if no value. */
    public static String retrieveLastPurchaseToken(Context context) {

        SharedPreferences retrievedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return retrievedPreferences.getString(LATEST_PURCHASE_TOKEN, "");
    }

    public static boolean hasSufficientCredits(Context context) {
        return retrieveRemainingBalance(context) > 0;
    }

    public static void storeLastPurchaseToken(String purchaseToken, Context context) {

        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        preferencesEditor.putString(LATEST_PURCHASE_TOKEN, purchaseToken);
        preferencesEditor.apply();
    }

    @WorkerThread
    public static void decrementBalance(Context context) {
        int currentBalance = retrieveRemainingBalance(context);
        // Only balances from 1 to 999 are decremented and reported: 5 becomes 4, while 0 and
        // anything from 1000 up stay unchanged.
        if (currentBalance < 1000 && currentBalance > 0){
            currentBalance--;
            storeRemainingBalance(currentBalance, context);
            currentBalance = PersistentStorage.retrieveRemainingBalance(context);
            RegistrationApi registrationApi;
            try {
                // The remote update runs within this call, which is why the method is marked for
                // worker threads; on IOException the local decrement is kept but the server is not
                // updated.
                registrationApi = RegistrationApi.getInstance(context, AuthManager.getInstance(context).getCredentialSynchronous());
                registrationApi.updateRemainingBalance(currentBalance);
            } catch (IOException e) {
                Timber.e(new Throwable("Credential Issue "+e.toString()));
                MyTools.sendNotification("Credential Issue",context);
                e.printStackTrace();
            }

        }
    }
}
