/*
 * Preference dialog that edits four alarm settings stored under the preference key plus a suffix:
 * _alarm_gps, _alarm_speed and _alarm_ring as small ints, and _speed_limit as text. The
 * constructor sets the custom layout, onPrepareDialogBuilder removes the stock buttons, and
 * onBindDialogView loads stored values into the radio groups and text field, then wires the
 * layout's own Cancel and OK buttons. OK validates the speed limit before committing and closes
 * the dialog only when every step succeeds.
 */
package ibc.mobile.sport.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import ibc.mobile.sport.R;

public class AlarmSettingPreference extends DialogPreference{

private RadioGroup gpsRadio;
private RadioGroup speedRadio;
private EditText speedView;
private RadioGroup ringRadio;
private Button alarmsCancelButton;
private Button alarmsOkButton;
private SharedPreferences prefs;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle("Configuración de Alarmas");
        // Null buttons remove the default positive and negative buttons, so the layout's
        // alarmsOkBut and alarmsCancelBut handle saving and closing instead.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {
        gpsRadio = (RadioGroup) view.findViewById(R.id.alarmGpsRadio);
        speedRadio = (RadioGroup) view.findViewById(R.id.alarmSpeedRadio);
        speedView = (EditText) view.findViewById(R.id.alarmSpeedLimitView);
        ringRadio = (RadioGroup) view.findViewById(R.id.alarmRingRadio);
        prefs = getSharedPreferences();
        // Stored 0 checks the visual option and 1 the both option; any other value checks nothing
        // here, and a missing key reads as 0, showing visual.
        if(prefs.getInt(getKey()+"_alarm_gps", 0) == 0){
            gpsRadio.check(R.id.alarmGpsVisualRadio);
        }else if(prefs.getInt(getKey()+"_alarm_gps", 0) == 1){
            gpsRadio.check(R.id.alarmGpsBothRadio);
        }
        // Speed codes are 0 none, 1 visual and 2 both, the same numbers the OK handler writes.
        if(prefs.getInt(getKey()+"_alarm_speed", 0) == 0){
            speedRadio.check(R.id.alarmSpeedNoRadio);
        }else if(prefs.getInt(getKey()+"_alarm_speed", 0) == 1){
            speedRadio.check(R.id.alarmSpeedVisualRadio);
        }else if(prefs.getInt(getKey()+"_alarm_speed", 0) == 2){
            speedRadio.check(R.id.alarmSpeedBothRadio);
        }
        // The limit is kept as a String and shows "12" when nothing is stored.
        speedView.setText(prefs.getString(getKey()+"_speed_limit", "12"));
        // Ring codes: 0 checks alarmRingNoRadio, 1 checks alarmRingSiRadio.
        if(prefs.getInt(getKey()+"_alarm_ring", 0) == 0){
            ringRadio.check(R.id.alarmRingNoRadio);
        }else if(prefs.getInt(getKey()+"_alarm_ring", 0) == 1){
            ringRadio.check(R.id.alarmRingSiRadio);
        }
        alarmsCancelButton = (Button)view.findViewById(R.id.alarmsCancelBut);
        alarmsOkButton = (Button)view.findViewById(R.id.alarmsOkBut);

        alarmsCancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Dismisses without touching the editor, so nothing changed in the dialog is
                // written.
                getDialog().dismiss();
            }
        });
        alarmsOkButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
              SharedPreferences.Editor editor = getEditor();
                try{
                    // If no radio in a group is checked, that key gets no put and keeps its stored
                    // value.
                    if(gpsRadio.getCheckedRadioButtonId() == R.id.alarmGpsVisualRadio){
                        editor.putInt(getKey()+"_alarm_gps", 0);
                    }else if(gpsRadio.getCheckedRadioButtonId() == R.id.alarmGpsBothRadio){
                        editor.putInt(getKey()+"_alarm_gps", 1);
                    }
                    if(speedRadio.getCheckedRadioButtonId() == R.id.alarmSpeedNoRadio){
                        editor.putInt(getKey()+"_alarm_speed", 0);
                    }else if(speedRadio.getCheckedRadioButtonId() == R.id.alarmSpeedVisualRadio){
                        editor.putInt(getKey()+"_alarm_speed", 1);
                    }else if(speedRadio.getCheckedRadioButtonId() == R.id.alarmSpeedBothRadio){
                        editor.putInt(getKey()+"_alarm_speed", 2);
                    }
                    // Parsing the raw text throws NumberFormatException for empty input, spaces or
                    // non-digits, and values below 1 are rejected the same way: "0" gives i = 0
                    // and throws, while "015" gives 15 and passes.
                    int i = Integer.parseInt(speedView.getText().toString());
                    if(i<1){
                        throw new NumberFormatException("Debe ingresar un número entero > 0");
                    }
                    // The typed text is stored rather than i, so "015" is saved as "015".
                    editor.putString(getKey()+"_speed_limit", speedView.getText().toString());
                    if(ringRadio.getCheckedRadioButtonId() == R.id.alarmRingNoRadio){
                        editor.putInt(getKey()+"_alarm_ring", 0);
                    }else if(ringRadio.getCheckedRadioButtonId() == R.id.alarmRingSiRadio){
                        editor.putInt(getKey()+"_alarm_ring", 1);
                    }
                    // Reached only after the limit check passed; a thrown exception skips both
                    // this commit and the dismiss, leaving the dialog open.
                    editor.commit();
                    getDialog().dismiss();
                }catch(NumberFormatException nfe){
                    // A non-cancelable alert whose Ok only closes itself, so the user can correct
                    // the limit in the dialog underneath.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK);
                    builder.setIconAttribute(android.R.attr.alertDialogIcon)
                            .setTitle("Formato Incorrecto")
                            .setIcon(R.drawable.ic_dialog_alert_holo_light)
                            .setMessage("Debe ingresar un número entero > 0")
                            .setCancelable(false)
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        super.onBindDialogView(view);
    }

    /**
     * Built from XML attributes; setting pref_alarms_dialog here supplies the view whose ids
     * onBindDialogView looks up.
     */
    public AlarmSettingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.pref_alarms_dialog);
    }

}
