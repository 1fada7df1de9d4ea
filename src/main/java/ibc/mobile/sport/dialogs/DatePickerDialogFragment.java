package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker that reports the chosen date to the host activity. An optional lower bound comes
 * from the INI_DATE argument.
 */
public class DatePickerDialogFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    // Use this instance of the interface to deliver action events.
    private OnAisExportDatePickerListener mCallback;
    public static final String INI_DATE = "iniDate";

    /*Container Activity must implement this interface. */
    public interface OnAisExportDatePickerListener {
        public void onAisExportDateSet(int year, int month, int day);
    }

    /*Override the Fragment.onAttach() method to instantiate the OnAisExportDatePickerListener. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnAisExportDatePickerListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnAisExportDatePickerListener");
        }
    }

    /*Override the Fragment.onDetach() method to unregister the OnAisExportDatePickerListener. */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // Helps resolve memory leaks
    }

    // Creates an instance of this fragment and sets its arguments.
    public static DatePickerDialogFragment newInstance(long iniDate) {
        DatePickerDialogFragment frag = new DatePickerDialogFragment();
        Bundle bundle = new Bundle();
        // INI_DATE holds epoch milliseconds, as setMinDate expects. A value of 0 means no lower
        // bound.
        bundle.putLong(INI_DATE, iniDate);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of DatePickerDialog and return it
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Opens on today's date in the device's default time zone.
        DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), this, year, month, day);

        // Arguments must come from newInstance. A stored 0 leaves the earliest date unbounded.
        if (getArguments().getLong(INI_DATE)!=0) {
            /* If ini date is set, the new date may not be earlier than it */
            dateDialog.getDatePicker()
                    .setMinDate(getArguments().getLong(INI_DATE));
        }
        return dateDialog;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {

        if (mCallback != null) {
            // Calendar months are 0-based and the listener gets 1-based months, so March arrives
            // as 3, not 2.
            mCallback.onAisExportDateSet(year, month+1, day);
        }
    }

}
