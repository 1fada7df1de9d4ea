/*
 * Fixed alert telling the user that the track being recorded cannot be deleted. Its title and
 * message come from string resources, so it needs no arguments, and newInstance only creates it.
 * Accept just dismisses the dialog.
 */
package ibc.mobile.sport.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

/**
 * Warns that the track being recorded cannot be deleted until the recording stops.
 */
public class TrackRecordingDeleteDialogFragment extends DialogFragment {

    public static TrackRecordingDeleteDialogFragment newInstance() {
        return new TrackRecordingDeleteDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_track_delete)
                .setMessage(R.string.msg_track_recording_delete)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.button_accept, null)
                .create();
    }
}
