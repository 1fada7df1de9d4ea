/*
 * Shows a dialog with a wheel of whole numbers from 1 to 100 and stores the chosen number as an
 * int under this preference's key. onPrepareDialogBuilder removes the stock dialog buttons. The
 * Set and Close buttons from the layout, wired in onBindDialogView, are then the only buttons on
 * the dialog: Set commits the value and dismisses, while Close dismisses without writing anything.
 */
package ibc.mobile.sport.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import ibc.mobile.sport.R;

public class TrackingMeterPreference extends DialogPreference{

    private Button closeButton;
    private Button setButton;
    private NumberPicker meterPicker;
    private SharedPreferences prefs;

    public TrackingMeterPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        setDialogLayoutResource(R.layout.pref_tracking_meter_interval);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.pref_title_tracking_meters);
        // Null text drops the default positive and negative buttons, so only the layout's own
        // buttons appear.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {
        prefs = getSharedPreferences();
        closeButton = view.findViewById(R.id.closeButton);
        setButton = view.findViewById(R.id.setButton);

        // These are the labels "1" to "100". NumberPicker shows the displayed value at index value
        // minus min, so value 40 shows nums[39], which is "40". The array length must therefore
        // equal max - min + 1.
        String[] nums = new String[100];
        for(int i=0; i<nums.length; i++)
            nums[i] = Integer.toString(i+1);
        meterPicker = (NumberPicker) view.findViewById(R.id.meterPicker);
        meterPicker.setMaxValue(100);
        meterPicker.setMinValue(1);
        meterPicker.setDisplayedValues(nums);
        // When nothing is stored yet, the wheel starts at 40.
        meterPicker.setValue(prefs.getInt(getKey(), 40));


        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor e = getEditor();
                e.putInt(getKey(), meterPicker.getValue());
                // commit writes synchronously, so the value is already stored when the dialog
                // closes.
                e.commit();
                getDialog().dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        
        super.onBindDialogView(view);
    }
}
