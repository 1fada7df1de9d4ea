/*
 * Shows an informational alert with a title, a body and a single accept button. newInstance puts
 * both strings in the argument bundle, and onCreateDialog reads them back, so a recreated dialog
 * keeps its text.
 */
package ibc.mobile.sport.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

/**
 * Shows a title and a message with a single OK button.
 */
public class MessageDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String BODY = "body";

    /**
     * Returns the DialogFragment type, which is all a caller needs to show it.
     */
    public static DialogFragment newInstance(String title, String body) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putString(BODY, body);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(TITLE))
                .setMessage(getArguments().getString(BODY))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.button_accept, null)
                .create();
    }
}
