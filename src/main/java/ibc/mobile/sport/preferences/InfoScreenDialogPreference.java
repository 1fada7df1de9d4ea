/*
 * Lets the user choose which info-screen boxes are shown, through a dialog of eighteen check boxes
 * backed by shared preferences. When the dialog view is bound, the JSON array stored under
 * "informacion_full_set" is parsed, and each box is ticked if its quoted name appears in that
 * array. With nothing stored, a default array naming all eighteen boxes is used, so every box
 * starts ticked. The layout's own OK button rebuilds the array from the ticks and also writes one
 * boolean per box under the preference key plus a suffix. The layout's Cancel button closes
 * without writing, and the array string read at bind time is the one the OK handler edits.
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

import ibc.mobile.sport.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A dialog preference whose standard buttons are replaced by layout buttons. The chosen boxes are
 * kept in two forms: an ordered JSON array of names and one boolean per box.
 */
public class InfoScreenDialogPreference extends DialogPreference {
    /**
     * Check boxes from pref_infoscreen_dialog, one per box name. They are looked up again on every
     * bind, so they always refer to the dialog view currently shown.
     */
    private CheckBox positionCheck,
            timeCheck,
            speedCheck,
            courseCheck,
            headingCheck,
            bearingCheck,
            distCheck,
            wptNextCheck,
            destEteCheck,
            totalEtaCheck,
            nextEtaCheck,
            nextEteCheck,
            favEtaCheck,
            favEteCheck,
            xtkCheck,
            rotCheck,
            rotPCheck,
            nextCourseCheck;
    /**
     * Cancel and OK buttons defined in the layout itself; they take over from the builder buttons
     * that onPrepareDialogBuilder clears.
     */
    private Button infoCancelBut,
            infoOkBut;
    /**
     * Set on each bind and used only to read the stored array; all writes go through getEditor().
     */
    private SharedPreferences prefs;

    public InfoScreenDialogPreference(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // DialogPreference inflates this layout when the dialog opens, and onBindDialogView
        // expects every view id it looks up to exist in it.
        setDialogLayoutResource(R.layout.pref_infoscreen_dialog);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(R.string.pref_title_infoscreen_boxes);
        // Null text on both builder buttons removes them, so saving happens only through the
        // layout's OK button.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onBindDialogView(View view) {
        positionCheck = view.findViewById(R.id.entPositionCheckBox);
        timeCheck = view.findViewById(R.id.entTimeCheckBox);
        speedCheck = view.findViewById(R.id.entSpeedCheckBox);
        courseCheck = view.findViewById(R.id.entCourseCheckBox);
        headingCheck = view.findViewById(R.id.entHeadingCheckBox);
        bearingCheck = view.findViewById(R.id.entBearingCheckBox);
        distCheck = view.findViewById(R.id.entDistanciaCheckBox);
        wptNextCheck = view.findViewById(R.id.entWptNextCheckBox);
        destEteCheck = view.findViewById(R.id.entDestEteCheckBox);
        xtkCheck = view.findViewById(R.id.entXtkCheckBox);
        rotCheck = view.findViewById(R.id.entRotCheckBox);
        rotPCheck = view.findViewById(R.id.entRotPCheckBox);
        totalEtaCheck = view.findViewById(R.id.entTotalEtaCheckBox);
        nextEtaCheck = view.findViewById(R.id.entNextEtaCheckBox);
        nextEteCheck = view.findViewById(R.id.entNextEteCheckBox);
        favEtaCheck = view.findViewById(R.id.entFavEtaCheckBox);
        favEteCheck = view.findViewById(R.id.entFavEteCheckBox);
        nextCourseCheck = view.findViewById(R.id.entNextCourseCheckBox);
        prefs = getSharedPreferences();
        // show current values
        String boxes = prefs.getString("informacion_full_set", "[\"position\", \"time\", \"speed\", \"course\", \"heading\", \"bearing\", \"nextcourse\", \"dist\", \"wptnext\", \"nextete\", \"nexteta\", \"favete\", \"faveta\", \"destete\", \"totaleta\", \"xtk\", \"rot\", \"rotp\"]");
        // The default string names all eighteen boxes. The parse sits inside the try: if the
        // stored text is not a valid JSON array, the exception is printed and every box keeps the
        // checked state given in the layout.
        try {
            JSONArray jsonBoxes = new JSONArray(boxes);
            // The name is matched together with its quotes so one name cannot match inside another
            // that contains it. In ["rotp"] the text rot occurs but "rot" with quotes does not,
            // and likewise "course" with quotes is not found in ["nextcourse"]. A box therefore
            // counts as present only when its name is a whole string element.
            if (jsonBoxes.toString().contains("\"position\"")) {
                positionCheck.setChecked(true);
            }else{
                positionCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"time\"")) {
                timeCheck.setChecked(true);
            }else{
                timeCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"speed\"")) {
                speedCheck.setChecked(true);
            }else{
                speedCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"course\"")) {
                courseCheck.setChecked(true);
            }else{
                courseCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"heading\"")) {
                headingCheck.setChecked(true);
            }else{
                headingCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"bearing\"")) {
                bearingCheck.setChecked(true);
            }else{
                bearingCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"nextcourse\"")) {
                nextCourseCheck.setChecked(true);
            }else{
                nextCourseCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"dist\"")) {
                distCheck.setChecked(true);
            }else{
                distCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"wptnext\"")) {
                wptNextCheck.setChecked(true);
            }else{
                wptNextCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"destete\"")) {
                destEteCheck.setChecked(true);
            }else{
                destEteCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"totaleta\"")) {
                totalEtaCheck.setChecked(true);
            }else{
                totalEtaCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"nextete\"")) {
                nextEteCheck.setChecked(true);
            }else{
                nextEteCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"nexteta\"")) {
                nextEtaCheck.setChecked(true);
            }else{
                nextEtaCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"favete\"")) {
                favEteCheck.setChecked(true);
            }else{
                favEteCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"faveta\"")) {
                favEtaCheck.setChecked(true);
            }else{
                favEtaCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"xtk\"")) {
                xtkCheck.setChecked(true);
            }else{
                xtkCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"rot\"")) {
                rotCheck.setChecked(true);
            }else{
                rotCheck.setChecked(false);
            }
            if (jsonBoxes.toString().contains("\"rotp\"")) {
                rotPCheck.setChecked(true);
            }else{
                rotPCheck.setChecked(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The buttons are wired after the boxes are set, and each bind attaches new listeners to
        // the newly inflated view.
        infoCancelBut = view.findViewById(R.id.infoSettCancelBut);
        infoOkBut = view.findViewById(R.id.infoSettOkBut);
        infoCancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without touching preferences. Ticks changed in this session are dropped,
                // and the next bind reloads them from the stored array.
                getDialog().dismiss();
            }
        });
        infoOkBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All changes go into this one editor and are written together by the single
                // commit at the end. If anything throws before then, nothing is committed and the
                // dialog stays open.
                final SharedPreferences.Editor editor = getEditor();
                try {
                    // Starts from the stored order, so boxes that stay ticked keep their
                    // positions; newly ticked boxes are appended in the fixed order of the checks
                    // below. Example: stored ["time","speed"], with position ticked and time
                    // unticked, gives ["time","speed","position"] and then ["speed","position"].
                    ArrayList<String> list = new ArrayList<>();
                    // Parses the string captured at bind time, not the current preference value,
                    // so this save overwrites the whole array with one derived from that snapshot.
                    JSONArray preBoxes = new JSONArray(boxes);
                    for (int i = 0; i < preBoxes.length(); i++) {
                        list.add(preBoxes.get(i).toString());
                    }
                    if (positionCheck.isChecked()) {
                        // Presence is tested on preBoxes, the original array, not on list, so
                        // adding or removing a name never changes the outcome of later tests.
                        if (!preBoxes.toString().contains("\"position\"")) {
                            list.add("position");
                        }
                        // Each box is also written as its own boolean under getKey() + "_" + name,
                        // whether or not the array changed.
                        editor.putBoolean(getKey() + "_position", true);
                    } else {
                        if (preBoxes.toString().contains("\"position\"")) {
                            // ArrayList.remove(Object) drops only the first equal element, so a
                            // name stored twice would leave one copy in the list.
                            list.remove("position");
                        }
                        editor.putBoolean(getKey() + "_position", false);
                    }
                    if (timeCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"time\"")) {
                            list.add("time");
                        }
                        editor.putBoolean(getKey() + "_time", true);
                    } else {
                        if (preBoxes.toString().contains("\"time\"")) {
                            list.remove("time");
                        }
                        editor.putBoolean(getKey() + "_time", false);
                    }
                    if (speedCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"speed\"")) {
                            list.add("speed");
                        }
                        editor.putBoolean(getKey() + "_speed", true);
                    } else {
                        if (preBoxes.toString().contains("\"speed\"")) {
                            list.remove("speed");
                        }
                        editor.putBoolean(getKey() + "_speed", false);
                    }
                    if (courseCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"course\"")) {
                            list.add("course");
                        }
                        editor.putBoolean(getKey() + "_course", true);
                    } else {
                        if (preBoxes.toString().contains("\"course\"")) {
                            list.remove("course");
                        }
                        editor.putBoolean(getKey() + "_course", false);
                    }
                    if (headingCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"heading\"")) {
                            list.add("heading");
                        }
                        editor.putBoolean(getKey() + "_heading", true);
                    } else {
                        if (preBoxes.toString().contains("\"heading\"")) {
                            list.remove("heading");
                        }
                        editor.putBoolean(getKey() + "_heading", false);
                    }
                    if (bearingCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"bearing\"")) {
                            list.add("bearing");
                        }
                        editor.putBoolean(getKey() + "_bearing", true);
                    } else {
                        if (preBoxes.toString().contains("\"bearing\"")) {
                            list.remove("bearing");
                        }
                        editor.putBoolean(getKey() + "_bearing", false);
                    }
                    if (nextCourseCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"nextcourse\"")) {
                            list.add("nextcourse");
                        }
                        editor.putBoolean(getKey() + "_nextcourse", true);
                    } else {
                        if (preBoxes.toString().contains("\"nextcourse\"")) {
                            list.remove("nextcourse");
                        }
                        editor.putBoolean(getKey() + "_nextcourse", false);
                    }
                    if (distCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"dist\"")) {
                            list.add("dist");
                        }
                        editor.putBoolean(getKey() + "_dist", true);
                    } else {
                        if (preBoxes.toString().contains("\"dist\"")) {
                            list.remove("dist");
                        }
                        editor.putBoolean(getKey() + "_dist", false);
                    }
                    if (wptNextCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"wptnext\"")) {
                            list.add("wptnext");
                        }
                        editor.putBoolean(getKey() + "_wptnext", true);
                    } else {
                        if (preBoxes.toString().contains("\"wptnext\"")) {
                            list.remove("wptnext");
                        }
                        editor.putBoolean(getKey() + "_wptnext", false);
                    }
                    if (destEteCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"destete\"")) {
                            list.add("destete");
                        }
                        editor.putBoolean(getKey() + "_destete", true);
                    } else {
                        if (preBoxes.toString().contains("\"destete\"")) {
                            list.remove("destete");
                        }
                        editor.putBoolean(getKey() + "_destete", false);
                    }
                    if (totalEtaCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"totaleta\"")) {
                            list.add("totaleta");
                        }
                        editor.putBoolean(getKey() + "_totaleta", true);
                    } else {
                        if (preBoxes.toString().contains("\"totaleta\"")) {
                            list.remove("totaleta");
                        }
                        editor.putBoolean(getKey() + "_totaleta", false);
                    }
                    if (nextEteCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"nextete\"")) {
                            list.add("nextete");
                        }
                        editor.putBoolean(getKey() + "_nextete", true);
                    } else {
                        if (preBoxes.toString().contains("\"nextete\"")) {
                            list.remove("nextete");
                        }
                        editor.putBoolean(getKey() + "_nextete", false);
                    }
                    if (nextEtaCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"nexteta\"")) {
                            list.add("nexteta");
                        }
                        editor.putBoolean(getKey() + "_nexteta", true);
                    } else {
                        if (preBoxes.toString().contains("\"nexteta\"")) {
                            list.remove("nexteta");
                        }
                        editor.putBoolean(getKey() + "_nexteta", false);
                    }
                    if (favEteCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"favete\"")) {
                            list.add("favete");
                        }
                        editor.putBoolean(getKey() + "_favete", true);
                    } else {
                        if (preBoxes.toString().contains("\"favete\"")) {
                            list.remove("favete");
                        }
                        editor.putBoolean(getKey() + "_favete", false);
                    }
                    if (favEtaCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"faveta\"")) {
                            list.add("faveta");
                        }
                        editor.putBoolean(getKey() + "_faveta", true);
                    } else {
                        if (preBoxes.toString().contains("\"faveta\"")) {
                            list.remove("faveta");
                        }
                        editor.putBoolean(getKey() + "_faveta", false);
                    }
                    if (xtkCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"xtk\"")) {
                            list.add("xtk");
                        }
                        editor.putBoolean(getKey() + "_xtk", true);
                    } else {
                        if (preBoxes.toString().contains("\"xtk\"")) {
                            list.remove("xtk");
                        }
                        editor.putBoolean(getKey() + "_xtk", false);
                    }
                    if (rotCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"rot\"")) {
                            list.add("rot");
                        }
                        editor.putBoolean(getKey() + "_rot", true);
                    } else {
                        if (preBoxes.toString().contains("\"rot\"")) {
                            list.remove("rot");
                        }
                        editor.putBoolean(getKey() + "_rot", false);
                    }
                    if (rotPCheck.isChecked()) {
                        if (!preBoxes.toString().contains("\"rotp\"")) {
                            list.add("rotp");
                        }
                        editor.putBoolean(getKey() + "_rotp", true);
                    } else {
                        if (preBoxes.toString().contains("\"rotp\"")) {
                            list.remove("rotp");
                        }
                        editor.putBoolean(getKey() + "_rotp", false);
                    }
                    // JSONArray(Collection) turns the list into an array of strings. When nothing
                    // is ticked, "[]" is stored; because the key now exists, the next bind shows
                    // every box unticked instead of falling back to the all-ticked default.
                    preBoxes = new JSONArray(list);
                    // The array is stored under the fixed name "informacion_full_set", not under
                    // getKey(), which is the same name the bind step reads.
                    editor.putString("informacion_full_set", preBoxes.toString());
                    // commit() writes synchronously, so the values are stored before the dialog is
                    // dismissed.
                    editor.commit();
                    getDialog().dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The superclass call comes last, after all views and listeners are set up.
        super.onBindDialogView(view);
    }
}
