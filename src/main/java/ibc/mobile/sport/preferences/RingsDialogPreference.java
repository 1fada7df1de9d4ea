/*
 * Edits ring settings in a dialog: a ring count, a ring distance, three per-ring distances and a
 * ring color, each stored in shared preferences under the preference key plus a suffix. On bind,
 * the five text fields are filled from stored strings or string-resource defaults, and the color
 * button is tinted from the stored color. The layout's Save button writes the five strings in one
 * commit, only when every field passes Validation.hasText. Cancel closes without writing. The
 * color is saved as soon as it is picked, independently of Save and Cancel.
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

import androidx.core.content.ContextCompat;

import com.chiralcode.colorpicker.ColorPickerDialog;

import ibc.mobile.sport.R;
import ibc.mobile.sport.utils.Validation;

public class RingsDialogPreference extends DialogPreference {
    private EditText ringCountView;
    private EditText thirdRingView;
    private EditText secondRingView;
    private EditText firstRingView;
    private EditText ringDistanceView;
    private SharedPreferences prefs;
    private ImageButton ringColorButton;
    private Button ringCancelButton, ringSaveButton;

    public RingsDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.pref_rings_dialog);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.pref_title_rings);
        // With the builder buttons removed, the layout's Save and Cancel buttons are the only way
        // to close the dialog.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {
        // get preferences
        prefs = getSharedPreferences();

        ringCountView = view.findViewById(R.id.ringCountView);
        firstRingView = view.findViewById(R.id.firstRingView);
        secondRingView = view.findViewById(R.id.secondRingView);
        thirdRingView = view.findViewById(R.id.thirdRingView);
        ringDistanceView = view.findViewById(R.id.ringDistanceView);
        // Values are stored and restored as raw strings, so the exact text that was saved
        // reappears; each default comes from a string resource.
        ringCountView.setText(prefs.getString(this.getKey() + "_number", getContext().getResources().getString(R.string.ring_count_default)));
        ringDistanceView.setText(prefs.getString(this.getKey() + "_distance", getContext().getResources().getString(R.string.ring_distance_default)));
        firstRingView.setText(prefs.getString(this.getKey() + "_first_ring", getContext().getResources().getString(R.string.ring_first_dist_default)));
        secondRingView.setText(prefs.getString(this.getKey() + "_second_ring", getContext().getResources().getString(R.string.ring_second_dist_default)));
        thirdRingView.setText(prefs.getString(this.getKey() + "_third_ring", getContext().getResources().getString(R.string.ring_third_dist_default)));
        ringCancelButton = view.findViewById(R.id.ringCancelBut);
        ringSaveButton = view.findViewById(R.id.ringSaveBut);
        ringColorButton = view.findViewById(R.id.ringColorView);
        // Must run after prefs and ringColorButton are assigned above.
        updateButtonColors();

        ringColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the same color key that updateButtonColors reads.
                showColorPickerDialog(getKey() + "_color");
            }
        });
        ringCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards edits to the text fields only; a color chosen meanwhile has already
                // been committed and stays.
                getDialog().dismiss();
            }
        });
        ringSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences.Editor editor = getEditor();
                try {
                    // validate input
                    if (Validation.hasText(firstRingView) && Validation.hasText(secondRingView) && Validation.hasText(thirdRingView) && Validation.hasText(ringCountView) && Validation.hasText(ringDistanceView)) {
                        // Reached only when all five fields pass the check; otherwise nothing is
                        // written and the dialog stays open.
                        editor.putString(getKey() + "_number", ringCountView.getText().toString());
                        editor.putString(getKey() + "_distance", ringDistanceView.getText().toString());
                        editor.putString(getKey() + "_first_ring", firstRingView.getText().toString());
                        editor.putString(getKey() + "_second_ring", secondRingView.getText().toString());
                        editor.putString(getKey() + "_third_ring", thirdRingView.getText().toString());
                        editor.commit();
                        getDialog().dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        super.onBindDialogView(view);
    }

    /**
     * MULTIPLY blends the stored color with the drawable's own pixels rather than replacing them.
     * With no stored color, colorOnSecondary is used.
     */
    private void updateButtonColors() {
        //Update button colors
        ringColorButton.getDrawable().setColorFilter(prefs.getInt(getKey() + "_color", getContext().getResources().getColor(R.color.colorOnSecondary)), PorterDuff.Mode.MULTIPLY);
    }

    public void showColorPickerDialog(final String prefKey) {
        // With no stored color, the picker opens at the button's default tint.
        final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(), prefs.getInt(prefKey, getContext().getResources().getColor(R.color.colorOnSecondary)), new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                //Save new color
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(prefKey, color);
                editor.commit();
                // Retints the button at once from the value just committed.
                updateButtonColors();
            }
        });
        // The buttons are recolored in the show listener, once show() has created them. The
        // listener is attached before show() so that it runs for this display.
        colorPickerDialog.setOnShowListener(dialogInterface -> {
            colorPickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
            colorPickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_blue_dark));
        });
        colorPickerDialog.show();
    }
}
