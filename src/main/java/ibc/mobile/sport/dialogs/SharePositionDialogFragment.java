/*
 * Lets the user toggle position sharing and edit the name shown when sharing, both prefilled from
 * the values passed to newInstance. The views are kept in fields so that onDismiss, which runs
 * however the dialog closes, can read their current state and hand it to the host through
 * onChangeSharedName. The accept button has an empty handler and only closes the dialog, which
 * leads into that same path.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

public class SharePositionDialogFragment extends DialogFragment {
    
    /**
     * The host activity implements this to receive the chosen sharing flag and name.
     */
    public interface OnSharePositionListener {
        void onChangeSharedName(Boolean sharePos, String sharedName);
        void onSharePosition();
    }
    
    // Use this instance of the interface to deliver action events
    private OnSharePositionListener mCallback;
    /**
     * Both view fields are set in onCreateDialog and read in onDismiss, so the dialog must have
     * been created before it is dismissed.
     */
    private EditText sharedNameView;
    private CheckBox sharePosCheck;
    
    // Override the Fragment.onAttach() method to bind the host activity as the listener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mCallback = (OnSharePositionListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                                                 + " must implement OnSharePositionListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }
    
    public static SharePositionDialogFragment newInstance(boolean sharePos, String sharedName) {
        SharePositionDialogFragment frag = new SharePositionDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("sharePos", sharePos);
        // The flag is stored under "sharePos" and the name under "shareName", and onCreateDialog
        // reads both back with the same keys.
        args.putString("shareName", sharedName);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onDismiss(final DialogInterface dialog) {
        try {
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallback != null) {
            // The values are reported even when the dialog is cancelled, so the host receives
            // whatever the views held at close time, whether edited or not.
            mCallback.onChangeSharedName(sharePosCheck.isChecked(), sharedNameView.getText().toString());
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_share_position_dialog,
                                       null);
        sharedNameView = (EditText) layout.findViewById(R.id.sharedNameView);
        sharePosCheck = (CheckBox) layout.findViewById(R.id.sharePosCheck);
        sharedNameView.setText(getArguments().getString("shareName"));
        // A missing "sharePos" argument reads as false, leaving the checkbox unticked.
        sharePosCheck.setChecked(getArguments().getBoolean("sharePos"));
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setIcon(android.R.drawable.ic_menu_share)
                .setTitle(getActivity().getResources().getString(R.string.label_share_position))
                .setPositiveButton(getResources().getString(R.string.button_accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
        return dialog;
    }
}
