/*
 * Shows a dialog with a wheel of whole numbers from 1 to 60 and stores the chosen number as an int
 * under this preference's key. The stock dialog buttons are removed when the builder is prepared.
 * The layout's Set and Close buttons, wired when the view is bound, decide whether anything is
 * written: Set commits the value and dismisses, while Close only dismisses.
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

public class TrackingSecondPreference extends DialogPreference{

    private Button closeButton;
    private Button setButton;
    private NumberPicker secondPicker;
    private SharedPreferences prefs;

    public TrackingSecondPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        setDialogLayoutResource(R.layout.pref_tracking_second_interval);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.pref_title_tracking_seconds);
        // Passing null removes the builder's default buttons, leaving the layout's Set and Close
        // buttons as the only ones shown.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {
        prefs = getSharedPreferences();
        closeButton = view.findViewById(R.id.closeButton);
        setButton = view.findViewById(R.id.setButton);

        // These are the labels "1" to "60". The picker shows the label at index value minus min,
        // so value 10 shows nums[9], which is "10". The array length must match max - min + 1.
        String[] nums = new String[60];
        for(int i=0; i<nums.length; i++)
            nums[i] = Integer.toString(i+1);

        secondPicker = view.findViewById(R.id.secondPicker);
        secondPicker.setMaxValue(60);
        secondPicker.setMinValue(1);
        secondPicker.setDisplayedValues(nums);
        // With no stored int, the wheel opens at 10.
        secondPicker.setValue(prefs.getInt(getKey(), 10));
        secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal,
                                      int newVal) {
            }
        });


        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor e = getEditor();
                e.putInt(getKey(), secondPicker.getValue());
                // The write happens synchronously before dismiss, so the new interval is stored by
                // the time the dialog is gone.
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
