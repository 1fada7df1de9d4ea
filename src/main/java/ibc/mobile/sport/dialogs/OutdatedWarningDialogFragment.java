/*
 * Shows a warning that the app is outdated and appends the break date text passed to newInstance.
 * The host activity is bound as listener in onAttach and is notified through onWarningShowed
 * whenever the dialog is dismissed, by the close button or otherwise. onDetach clears the listener
 * so that no call reaches a detached host.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

public class OutdatedWarningDialogFragment extends DialogFragment {
    
    /**
     * Argument key for the date text. The value is shown as given, with no parsing or formatting.
     */
    private static final String BREAKDATE = "breakDate";
    
    public interface OnOutdatedWarningListener {
        void onWarningShowed();
    }
    
    // Use this instance of the interface to deliver action events
    public OnOutdatedWarningListener mCallback;
    
    // Override the Fragment.onAttach() method to bind the host activity as the listener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mCallback = (OnOutdatedWarningListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                                                 + " must implement OnUsuarioSavedListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }
    
    /**
     * A null breakDateStr is stored as null and ends up as the text "null" after the message,
     * because string concatenation converts it.
     */
    public static OutdatedWarningDialogFragment newInstance(String breakDateStr) {
        OutdatedWarningDialogFragment frag = new OutdatedWarningDialogFragment();
        Bundle args = new Bundle();
        args.putString(BREAKDATE , breakDateStr);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onDismiss(final DialogInterface dialog) {
        try {
            // The fragment is dismissed along with its dialog. Failures are printed and ignored so
            // that the callback below still fires.
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallback != null) {
            mCallback.onWarningShowed();
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.alert_light_frame)
                .setTitle(getActivity()
                                  .getResources().getString(R.string.title_outdated_warning))
                .setPositiveButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            // The message is the localized warning, a single space, then the date string exactly
            // as it was stored in the arguments.
            builder.setMessage(getActivity()
                                               .getResources().getString(R.string.msg_warning_outdated) + " "
                                       + getArguments().getString(BREAKDATE));

        return builder.create();
    }
}
