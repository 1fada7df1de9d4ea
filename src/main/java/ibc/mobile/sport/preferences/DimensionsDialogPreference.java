/*
 * A preference whose dialog edits four distances (to bow, stern, starboard and port), a choice
 * between two radio options, and a ship colour. Each value is stored in SharedPreferences under
 * the preference key plus a suffix. onBindDialogView finds the views, loads stored values or
 * defaults, and wires the listeners. The radio group switches whether the four fields can be
 * edited, and the layout's own OK button checks the fields and commits them. The colour button
 * opens a picker that saves at once and re-tints the button.
 */
package ibc.mobile.sport.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.chiralcode.colorpicker.ColorPickerDialog;

import ibc.mobile.sport.R;

public class DimensionsDialogPreference extends DialogPreference {
	
	private EditText toBow;
	private EditText toStern;
	private EditText toStarboard;
	private EditText toPort;
	private RadioGroup dimenRadio; // Radio Button Group
	private ImageButton shipColorButton;
	private Button dimCancelBut;
	private Button dimOkBut;
	private SharedPreferences prefs;

	public DimensionsDialogPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setDialogLayoutResource(R.layout.pref_dim_dialog);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_title_dim_color);
		// Passing null drops the builder's standard buttons, so saving can only go through
		// dimOkBut and its integer check.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}

	private void changeEnabledState( boolean enabled ){
		if( enabled ){
			toBow.setEnabled(true);
			toStern.setEnabled(true);
			toStarboard.setEnabled(true);
			toPort.setEnabled(true);			    	
		}else{            
			toBow.setEnabled(false);
			toStern.setEnabled(false);
			toStarboard.setEnabled(false);
			toPort.setEnabled(false);			    			
		}
	}
	
	@Override
	public void onBindDialogView(View view) {
		dimenRadio = (RadioGroup) view.findViewById(R.id.dimenRadio);
		toBow = (EditText) view.findViewById(R.id.toBow);
		toStern = (EditText) view.findViewById(R.id.toStern);
		toStarboard = (EditText) view.findViewById(R.id.toStarboard);
		toPort = (EditText) view.findViewById(R.id.toPort);      
		
		prefs = getSharedPreferences();
		// "_type" defaults to true when it is absent, so a new preference starts on dimenSelfRadio
		// with the fields enabled; a stored false selects dimenAisRadio and disables them.
		if(!prefs.getBoolean(getKey()+"_type", true)){
			dimenRadio.check(R.id.dimenAisRadio);
			changeEnabledState(false);
		}else{
			dimenRadio.check(R.id.dimenSelfRadio);
			changeEnabledState(true);			
		}
		
		// Values are stored as strings; the defaults 35, 5, 5 and 15 apply only while a key is
		// absent.
		toBow.setText(prefs.getString(getKey()+"_toBow","35"));
		toPort.setText(prefs.getString(getKey()+"_toPort","5"));
		toStarboard.setText(prefs.getString(getKey()+"_toStarboard","5"));
		toStern.setText(prefs.getString(getKey()+"_toStern","15"));

		dimCancelBut = (Button) view.findViewById(R.id.dimCancelBut);
		dimOkBut = (Button) view.findViewById(R.id.dimOkBut);
		
		shipColorButton = (ImageButton) view.findViewById(R.id.shipColor);
		// prefs must already be set here, because updateButtonColor reads the colour from it.
		updateButtonColor(); 

		shipColorButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is the same key that updateButtonColor reads, so a picked colour shows on
				// the button right away.
				showColorPickerDialog(getKey() + "_" + "shipColor");
			}
		});
		
		//radioGroup
		dimenRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the self option enables the fields; any other checked id disables them.
				if(checkedId == R.id.dimenSelfRadio){
					changeEnabledState(true);
				}else{
					changeEnabledState(false);
				}
			}
		});
		
		dimCancelBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closing without writing drops the field and radio edits, but a colour chosen
				// earlier stays, since the picker has already committed it.
				getDialog().dismiss();
			}
		});
		
		dimOkBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {			
				SharedPreferences.Editor editor = getEditor();

				// An empty field, non-digits or a value outside the int range throws before any
				// put, so nothing is written and the dialog stays open.
				try{
					// Validate that every field holds an integer before saving
					Integer.parseInt(toBow.getText().toString());
					Integer.parseInt(toStarboard.getText().toString());
					Integer.parseInt(toPort.getText().toString());
					Integer.parseInt(toStern.getText().toString());
					
					// The radio choice is saved only here, and the four texts are saved even while
					// their fields are disabled.
					if(dimenRadio.getCheckedRadioButtonId() == R.id.dimenSelfRadio ){
						editor.putBoolean(getKey()+"_type",true);
					}else{
						editor.putBoolean(getKey()+"_type",false);			    	
					}
					editor.putString(getKey()+"_toBow", toBow.getText().toString());
					editor.putString(getKey()+"_toPort", toPort.getText().toString());
					editor.putString(getKey()+"_toStarboard", toStarboard.getText().toString());
					editor.putString(getKey()+"_toStern", toStern.getText().toString());
					// commit writes synchronously, so the values are stored before the dialog is
					// dismissed.
					editor.commit();

					getDialog().dismiss();
				} catch (NumberFormatException e) {
					// The error alert opens on top of the still-open preference dialog, and its
					// button only cancels the alert, so the user can correct the entered text.
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_DARK);
					builder.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Formato Incorrecto")
					.setIcon(R.drawable.ic_dialog_alert_holo_light)
					.setMessage("Debe ingresar un número entero > 0")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();				
				}	
			}
		});
		super.onBindDialogView(view);
	}
	
    private void updateButtonColor(){
        // MULTIPLY tints the button's drawable with the stored colour, or with blue when none has
        // been saved.
        shipColorButton.getDrawable().setColorFilter(prefs.getInt(getKey()+"_shipColor",Color.parseColor("#0000FF")), PorterDuff.Mode.MULTIPLY);
    }

    // Function to create Color Picker Dialog    
    public void showColorPickerDialog(final String prefKey) {
    	// The picker starts on the stored colour, and a selection is committed straight away,
    	// whether or not the dimension dialog is later confirmed or cancelled.
    	ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(),
                    prefs.getInt(prefKey,Color.parseColor("#0000FF")),
                    new ColorPickerDialog.OnColorSelectedListener() {

                        public void onColorSelected(int selectedColor) {

                            // Change the ship color based on the
                            // selected color
                        	
                        	SharedPreferences.Editor editor = prefs.edit();
                			editor.putInt(prefKey,selectedColor);
                			editor.commit();

                            // Change button according color selected
                            updateButtonColor();
                        }
                    });

            // The button text colours are set in the show listener because AlertDialog's getButton
            // only returns the buttons once the dialog has been shown.
            colorPickerDialog.setOnShowListener(dialogInterface -> {
                colorPickerDialog
                        .getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(
                                ContextCompat.getColor(getContext(),android.R.color.holo_blue_dark)
                        );
                colorPickerDialog
                        .getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(
                                ContextCompat.getColor(getContext(),android.R.color.holo_blue_dark)
                        );
            });
            colorPickerDialog.show();
    }
}
