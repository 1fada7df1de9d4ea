/*
 * Edits a group of vector display settings, each stored under this preference's key plus a suffix:
 * a factor text, a factor type of 1, 5 or 10, a width from 1 to 4, a show-point flag, and two
 * colors. onBindDialogView loads every stored value into the radio groups, text field and check
 * box, then wires the buttons. OK writes all the non-color values in one commit, and Cancel
 * dismisses without writing. Each color button opens a picker whose choice is committed at once
 * and re-tints both buttons, whether or not OK is pressed later.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.chiralcode.colorpicker.ColorPickerDialog;

import ibc.mobile.sport.R;
import ibc.mobile.sport.utils.Validation;

public class VectorDialogPreference extends DialogPreference {
        
        private SharedPreferences prefs;
        private RadioGroup factorRadio;
        private RadioGroup widthRadio;
        private CheckBox vectorPointCheck;
        private EditText vectorFactorView;
        private Button vectorCancelBut;
        private Button vectorOkBut;
        private ImageButton cogColorButton;
        private ImageButton hdgColorButton;
        
        public VectorDialogPreference(Context context, AttributeSet attrs) {
            super(context,attrs);
            setDialogLayoutResource(R.layout.pref_vector_dialog_new);
        }
        
        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            builder.setTitle(R.string.pref_title_vectors);
            // Null buttons remove the builder's stock buttons, so the layout's OK and Cancel
            // buttons handle saving and closing.
            builder.setPositiveButton(null, null);
            builder.setNegativeButton(null, null);
            super.onPrepareDialogBuilder(builder);
        }

        @Override
        public void onBindDialogView(View view) {
            factorRadio = view.findViewById(R.id.factorRadio);
            widthRadio = view.findViewById(R.id.vectoWidthRadio);
            vectorPointCheck = view.findViewById(R.id.vectorPointCheck);
            
            prefs = getSharedPreferences();
            
            // A stored type of 1 or 5 selects the matching radio button. Any other number,
            // including 10, selects the ten button. With nothing stored, the default of 5 selects
            // five.
            if(prefs.getInt(getKey()+"_type", 5) == 1)
                factorRadio.check(R.id.factorOneRadio);
            else if(prefs.getInt(getKey()+"_type", 5) == 5)
                factorRadio.check(R.id.factorFiveRadio);
            else
                factorRadio.check(R.id.factorTenRadio);

            // Widths 1 to 3 select their own radio buttons. A stored 4 or any other number selects
            // the fourth. The default is 2.
            if(prefs.getInt(getKey()+"_width", 2) == 1)
                widthRadio.check(R.id.widthOneRadio);
            else if(prefs.getInt(getKey()+"_width", 2) == 2)
                widthRadio.check(R.id.widthTwoRadio);
            else if(prefs.getInt(getKey()+"_width", 2) == 3)
                widthRadio.check(R.id.widthThreeRadio);
            else
                widthRadio.check(R.id.widthFourRadio);
            
            vectorFactorView = view.findViewById(R.id.vectorFactorView);
            // When no factor has been saved, the text comes from a string resource.
            vectorFactorView.setText(prefs.getString(getKey()+"_factor", getContext().getResources().getString(R.string.vector_factor_default)));
            
            vectorCancelBut = view.findViewById(R.id.vectorCancelBut);
            vectorOkBut = view.findViewById(R.id.vectorOkBut);
            
            cogColorButton = view.findViewById(R.id.cogVectorColor);
            hdgColorButton = view.findViewById(R.id.hdgVectorColor);
            // updateButtonColors reads prefs, so it must run after prefs is assigned above.
            updateButtonColors();
            
            cogColorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key suffix tells showColorPickerDialog which setting to write. Through
                    // endsWith, it also picks the default color the picker opens with.
                    showColorPickerDialog(VectorDialogPreference.this.getKey()+"_cogColor");
                }
            });
            
            hdgColorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showColorPickerDialog(VectorDialogPreference.this.getKey()+"_hdgColor");
                }
            });
            
            if(prefs.getBoolean(getKey()+"_showPoint", false)) {
                vectorPointCheck.setChecked(true);
            }
            else
                vectorPointCheck.setChecked(false);
            
            vectorCancelBut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    getDialog().dismiss();
                }
            });
            
            vectorOkBut.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor e = getEditor();
                    // Values are written only when the factor field passes the Validation check.
                    // Otherwise the dialog stays open. Any exception is only printed, and because
                    // commit is the last write, a throw before it means nothing is committed here.
                    try {
                        if (Validation.hasText(vectorFactorView)) {
                            e.putString(getKey()+"_factor", vectorFactorView.getText().toString());
                            
                            // This reverses the load mapping: one writes 1 and five writes 5.
                            // Anything else, including no checked button, writes 10.
                            if (factorRadio.getCheckedRadioButtonId() == R.id.factorOneRadio)
                                e.putInt(getKey()+"_type", 1);
                            else if (factorRadio.getCheckedRadioButtonId() == R.id.factorFiveRadio)
                                e.putInt(getKey()+"_type", 5);
                            else
                                e.putInt(getKey()+"_type", 10);

                            // Same reversal for width: the three named buttons write 1 to 3, and
                            // anything else writes 4.
                            if (widthRadio.getCheckedRadioButtonId() == R.id.widthOneRadio)
                                e.putInt(getKey()+"_width", 1);
                            else if (widthRadio.getCheckedRadioButtonId() == R.id.widthTwoRadio)
                                e.putInt(getKey()+"_width", 2);
                            else if (widthRadio.getCheckedRadioButtonId() == R.id.widthThreeRadio)
                                e.putInt(getKey() + "_width", 3);
                            else
                                e.putInt(getKey()+"_width", 4);

                            e.putBoolean(getKey() + "_showPoint", vectorPointCheck.isChecked());
                            e.commit();

                            getDialog().dismiss();
                        }
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            super.onBindDialogView(view);
        }
       
    private void updateButtonColors() {
        // MULTIPLY combines the stored color with the drawable's own pixels. The defaults, black
        // for cog and blue for heading, match the fallbacks in showColorPickerDialog.
        cogColorButton.getDrawable().setColorFilter(prefs.getInt(getKey() + "_cogColor", Color.parseColor("#000000")), PorterDuff.Mode.MULTIPLY);
        hdgColorButton.getDrawable().setColorFilter(prefs.getInt(getKey() + "_hdgColor", Color.parseColor("#0000FF")), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * prefKey is final because the selection listener below reads it.
     */
    public void showColorPickerDialog(final String prefKey) {
        // An unset key opens the picker at the button's default tint.
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(), prefs.getInt(prefKey, Color.parseColor(prefKey.endsWith("_cogColor") ? "#000000" : "#0000FF"))
                , new ColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // The color is written through prefs directly rather than the dialog's OK
                        // path, so it stays stored even if the vector dialog is cancelled.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(prefKey, color);
                        editor.commit();
                        // Both keys are re-read here, so the just-committed color appears on its
                        // button immediately.
                        updateButtonColors();
                    }
                });
        // The dialog's buttons are only available once it has been shown, so their text color is
        // set from the show listener.
        colorPickerDialog.setOnShowListener(dialogInterface -> {
            colorPickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
            colorPickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
        });

        colorPickerDialog.show();
    }
    
}
