// Stand-in for ernestoyaquello.com.verticalstepperform.fragments.BackConfirmationFragment (support based):
// an AndroidX DialogFragment asking whether to leave the form without saving.
package ernestoyaquello.com.verticalstepperform.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Shows a yes/no alert whose buttons run the listeners set before onCreateDialog; with none set, a
 * button only closes it.
 */
public class BackConfirmationFragment extends DialogFragment {

    private DialogInterface.OnClickListener mOnConfirmBack;
    private DialogInterface.OnClickListener mOnNotConfirmBack;

    public BackConfirmationFragment() {
    }

    public void setOnConfirmBack(DialogInterface.OnClickListener onConfirmBack) {
        mOnConfirmBack = onConfirmBack;
    }

    public void setOnNotConfirmBack(DialogInterface.OnClickListener onNotConfirmBack) {
        mOnNotConfirmBack = onNotConfirmBack;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage("Leave without saving the changes?")
                .setPositiveButton(android.R.string.yes, mOnConfirmBack)
                .setNegativeButton(android.R.string.no, mOnNotConfirmBack)
                .create();
    }
}
