/*
 * Shows an error alert whose text comes from the argument bundle, with only a close button. Build
 * it through newInstance: onCreateDialog reads the message from those arguments, which lets a
 * recreated dialog show the same text again.
 */
package ibc.mobile.sport.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

/**
 * Shows an error message with a single close button.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    public static ErrorDialogFragment newInstance(String message) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(MESSAGE, message);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_error)
                .setMessage(getArguments().getString(MESSAGE))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.button_close, null)
                .create();
    }
}
