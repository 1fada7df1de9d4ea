package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Time picker (24 h) that reports the chosen time to the host activity. Twin of
 * DatePickerDialogFragment for the AIS export.
 */
public class TimePickerDialogFragment extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {

    // Use this instance of the interface to deliver action events.
    private OnAisExportTimePickerListener mCallback;

    /*Container Activity must implement this interface. */
    public interface OnAisExportTimePickerListener {
        public void onAisExportTimeSet(int hourOfDay, int minute);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnAisExportTimePickerListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnAisExportTimePickerListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Opens on the current time
        final Calendar c = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this,
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (mCallback != null) {
            mCallback.onAisExportTimeSet(hourOfDay, minute);
        }
    }
}
