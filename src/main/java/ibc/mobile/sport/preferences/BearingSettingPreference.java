/*
 * Preference dialog that edits a bearing precision, stored as int 0 or 1 under the key plus
 * _precision, and a padding flag, stored as a boolean under _padding. It replaces the stock dialog
 * buttons with the layout's own, loads both values in onBindDialogView, and on OK writes them,
 * commits and closes; Cancel closes without writing.
 */
package ibc.mobile.sport.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import ibc.mobile.sport.R;

public class BearingSettingPreference extends DialogPreference {
    private RadioGroup precisionRadio;
    private CheckBox paddingCheck;
    private Button bearingCancelButton;
    private Button bearingOkButton;
    private SharedPreferences prefs;


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.pref_title_bearings);
        // Clearing both stock buttons leaves bearingOkBut and bearingCancelBut in
        // pref_bearings_dialog to save or dismiss.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }


    @Override
    public void onBindDialogView(View view) {
        precisionRadio = (RadioGroup) view.findViewById(R.id.bearingPrecisionRadio);
        paddingCheck = (CheckBox) view.findViewById(R.id.bearingPaddingCheck);

        prefs = getSharedPreferences();
        // 0 checks the integer option and 1 the decimal one; a missing key reads as 0, and any
        // other value checks nothing.
        if(prefs.getInt(getKey()+"_precision", 0) == 0){
            precisionRadio.check(R.id.bearingIntRadio);
        }else if(prefs.getInt(getKey()+"_precision", 0) == 1){
            precisionRadio.check(R.id.bearingDecRadio);
        }
        bearingCancelButton = (Button)view.findViewById(R.id.bearingCancelBut);
        bearingOkButton = (Button)view.findViewById(R.id.bearingOkBut);

        // A missing key reads as false, leaving the box unchecked.
        if(prefs.getBoolean(getKey()+"_padding", false)){
            paddingCheck.setChecked(true);
        }else{
            paddingCheck.setChecked(false);
        }

        bearingCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        bearingOkButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                SharedPreferences.Editor editor = getEditor();
                try{
                    // With neither radio checked, _precision is not written and keeps its old
                    // value.
                    if(precisionRadio.getCheckedRadioButtonId() == R.id.bearingIntRadio){
                        editor.putInt(getKey()+"_precision", 0);
                    }else if(precisionRadio.getCheckedRadioButtonId() == R.id.bearingDecRadio){
                        editor.putInt(getKey()+"_precision", 1);
                    }
                    // _padding is written whether or not _precision was.
                    editor.putBoolean(getKey()+"_padding", paddingCheck.isChecked());
                    editor.commit();
                    getDialog().dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });

        super.onBindDialogView(view);
    }


    /**
     * Built from XML attributes; the layout set here must contain the ids that onBindDialogView
     * looks up.
     */
    public BearingSettingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.pref_bearings_dialog);

    }


}
