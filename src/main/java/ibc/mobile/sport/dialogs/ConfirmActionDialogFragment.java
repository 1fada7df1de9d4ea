/*
 * Asks the user to confirm an action and, on Accept, passes the action id back to the host
 * activity through ConfirmActionListener. newInstance stores the id and message in the argument
 * bundle, which the fragment manager keeps across recreation, so both survive a rotation. onAttach
 * requires the activity to implement the listener, and onDetach drops it. Cancel simply closes the
 * dialog without calling back.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

/**
 * Asks to confirm an action. On Accept the action id (a menu id) goes back to the host activity.
 */
public class ConfirmActionDialogFragment extends DialogFragment {

    private static final String ACTION_ID = "actionId";
    private static final String MESSAGE = "message";

    /**
     * Set in onAttach and cleared in onDetach, which is why the click handler checks it for null.
     */
    private ConfirmActionListener mCallback;

    /* Container Activity must implement this interface. */
    public interface ConfirmActionListener {
        void onConfirmAction(int id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ConfirmActionListener) activity;
        } catch (ClassCastException e) {
            // Rethrows with the activity's name so a host missing the interface is easy to
            // identify.
            throw new ClassCastException(activity.toString()
                    + " must implement ConfirmActionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public static ConfirmActionDialogFragment newInstance(int actionId, String message) {
        ConfirmActionDialogFragment frag = new ConfirmActionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ACTION_ID, actionId);
        bundle.putString(MESSAGE, message);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_confirm_action)
                .setMessage(getArguments().getString(MESSAGE))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.button_accept, (dialog, which) -> {
                    if (mCallback != null) {
                        // The id is read from the arguments at click time, so it is the value
                        // restored with the fragment.
                        mCallback.onConfirmAction(getArguments().getInt(ACTION_ID));
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }
}
