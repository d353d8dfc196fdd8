/*
 * Shows an about dialog built from the about layout, in which two text views display
 * HTML-formatted third-party credits from string resources with clickable links. showDialog
 * creates the fragment and hands it to the activity's fragment manager, and onCreateDialog builds
 * the AlertDialog and fills in the text.
 */
package org.evvizo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.TextView;

import co.renvivex.bralelix.R;

/**
 * Dialog displaying various information about the application as
 * well as licences for third party code.
 */
public class LicenseDialog extends DialogFragment {

    private static final String TAG = "LicenseDialog";

    public static void showDialog(Activity activity) {
        DialogFragment dialog = new LicenseDialog();
        // The fragment tag is the localized string about_license_other.
        dialog.show(activity.getFragmentManager(), activity.getString(R.string.about_license_other));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.about, null));
        builder.setTitle(R.string.menu_about);

        Dialog dialog = builder.create();
        // The dialog is shown here so that its content view is installed; before that,
        // findViewById on the dialog cannot find the inflated children.
        dialog.show();

        final TextView aboutCling = dialog.findViewById(R.id.about_cling);
        // Each text view is filled only if the layout contains it. LinkMovementMethod makes the
        // anchors in the HTML respond to taps.
        if (aboutCling != null) {
            aboutCling.setMovementMethod(LinkMovementMethod.getInstance());
            aboutCling.setText(Html.fromHtml(getString(R.string.about_cling)));
        }

        final TextView aboutNanohttpd = dialog.findViewById(R.id.about_nanohttpd);
        if (aboutNanohttpd != null) {
            aboutNanohttpd.setMovementMethod(LinkMovementMethod.getInstance());
            aboutNanohttpd.setText(Html.fromHtml(getString(R.string.about_nanohttpd)));
        }
        return dialog;
    }

}
