package bralelix.renvivex.Views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.renvivex.bralelix.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.MainService;
import bralelix.renvivex.model.Setting;

import timber.log.Timber;

/**
 * @description Dialog asking whether to change or add the home wifi network
 */
public class HomeWifiDialog extends DialogFragment {

    // Log tag
    private static final String TAG = "Wifi dialog";
    private MainService mService;

    // Determines whether the negative button also updates the wifi setting
    private String _type = "default";

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public void setService(MainService service) {
        this.mService = service;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext(), R.style.MyDialogTheme);

        // Add the buttons
        builder.setPositiveButton(R.string.wifi_dialog_change, (dialog, id) -> updateWifi(true));
        builder.setNegativeButton(R.string.wifi_dialog_add, (dialog, id) -> {
            // Only update the setting when the dialog was opened by a click
            if (this._type.contentEquals("click")) {
                this.updateWifi(false);
            }
            HomeWifiDialog.this.getDialog().cancel();

        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void updateWifi(boolean newWifi) {
        // Taken while the click is handled: the dialog is dismissed and detached before the
        // work below runs.
        Context context = getActivity().getApplicationContext();
        Single.create(emitter -> {
            Database db = Database.getInstance(context);
            Setting setting = db.getSetting();
            if (setting == null) {
                db.CreateSetting(new Setting());
                setting = db.getSetting();
            }
            boolean success = db.updateSetting(setting);
            if (!success) {
                Timber.e("Update failed");
                emitter.onSuccess(false);
            }
            emitter.onSuccess(true);

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                result -> {
                    if ((Boolean) result) {
                        Intent i = new Intent("renvivex.bralelix.newwifinetwork");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        this.mService.enable();
                    }
                }, e -> Timber.e(e, "updateWifi: ")
        );
    }
}
