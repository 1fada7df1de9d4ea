/*
 * Stand-in for com.chiralcode.colorpicker.ColorPickerDialog (chiralcode Android color picker): an
 * AlertDialog built in code with a preview of the current colour and a grid of swatches, each
 * labelled with its "#RRGGBB"; a tap on a swatch picks it and OK hands the picked colour to the
 * listener.
 */
package com.chiralcode.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final String[] SWATCHES = {
            "#FFFFFF", "#C0C0C0", "#808080", "#404040", "#000000",
            "#FF0000", "#800000", "#FF8000", "#FFFF00", "#808000",
            "#00FF00", "#008000", "#00FFFF", "#008080", "#0080FF",
            "#0000FF", "#000080", "#FF00FF", "#800080", "#FF80C0"
    };
    private static final int COLUMNS = 5;

    private int selectedColor;

    public ColorPickerDialog(Context context, int initialColor, final OnColorSelectedListener listener) {
        super(context);
        selectedColor = initialColor;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);

        final View preview = new View(context);
        preview.setBackgroundColor(initialColor);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * density)));

        LinearLayout row = null;
        // Only the twenty listed colours can be picked in this stub, five to a row, whereas the
        // library's dialog lets the user choose any colour from a colour wheel.
        for (int i = 0; i < SWATCHES.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = (int) (4 * density);
                root.addView(row, rowParams);
            }
            final int color = Color.parseColor(SWATCHES[i]);
            TextView swatch = new TextView(context);
            swatch.setText(SWATCHES[i]);
            swatch.setTextSize(10);
            swatch.setGravity(Gravity.CENTER);
            swatch.setBackgroundColor(color);
            // dark label on light swatches, light label on dark ones
            boolean light = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
            swatch.setTextColor(light ? Color.BLACK : Color.WHITE);
            swatch.setClickable(true);
            swatch.setOnClickListener(v -> {
                selectedColor = color;
                preview.setBackgroundColor(color);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (44 * density), 1f);
            params.leftMargin = (int) (2 * density);
            params.rightMargin = (int) (2 * density);
            row.addView(swatch, params);
        }
        setView(root);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (dialog, which) -> listener.onColorSelected(selectedColor));
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (dialog, which) -> dialog.dismiss());
    }
}
