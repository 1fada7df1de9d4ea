/*
 * Presents a custom preference dialog where the user picks an info box size and which info boxes
 * to show, then saves both to SharedPreferences. When the view is bound, the radio group and
 * checkboxes are set from the stored size integer and from a JSON array of box names. The
 * in-layout OK button rebuilds that array from the checkbox states, writes per-box boolean flags,
 * and commits. The default positive and negative buttons are cleared, so closing the dialog goes
 * through the layout's own Cancel and OK buttons.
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

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 
 * This class allows to use an Dialog Prefernece setting to select info boxes.
 * 
 *
 */
public class InfoDialogPreference extends DialogPreference {

	/**
	 * Selects one of three box sizes, which map to the stored pixel values 24, 32 and 48.
	 */
	private RadioGroup boxSizeRadio;

	/**
	 * One checkbox per info box. Each is paired with a lowercase name used both as a JSON array
	 * element and as a key suffix.
	 */
	private CheckBox positionCheck, timeCheck, speedCheck, courseCheck,
			headingCheck, bearingCheck, nextCourseCheck, distCheck,
			wptNextCheck, destEteCheck, totalEtaCheck, nextEtaCheck,
			nextEteCheck, favEtaCheck, favEteCheck, xtkCheck, rotCheck,
			rotPCheck;
	/**
	 * These buttons come from the dialog layout, not from the AlertDialog builder.
	 */
	private Button infoCancelBut, infoOkBut;

	/**
	 * Set in onBindDialogView before any reads. The OK handler uses getEditor() rather than this
	 * field.
	 */
	private SharedPreferences prefs;

	public InfoDialogPreference(final Context context, AttributeSet attrs) {

		super(context, attrs);

		// The layout must contain every view id looked up in onBindDialogView, or the casts and
		// listener setup will fail.
		setDialogLayoutResource(R.layout.pref_info_dialog);

	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_title_info_boxes);
		// Null button text means AlertDialog adds no standard buttons, which leaves the layout's
		// OK and Cancel as the only controls.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);

		super.onPrepareDialogBuilder(builder);

	}

	@Override
	public void onBindDialogView(final View view) {

		// Views are looked up again on every bind because a new dialog view is inflated each time
		// the dialog opens.
		boxSizeRadio = (RadioGroup) view.findViewById(R.id.boxSizeRadio);

		positionCheck = (CheckBox) view.findViewById(R.id.entPositionCheckBox);
		timeCheck = (CheckBox) view.findViewById(R.id.entTimeCheckBox);
		speedCheck = (CheckBox) view.findViewById(R.id.entSpeedCheckBox);
		courseCheck = (CheckBox) view.findViewById(R.id.entCourseCheckBox);
		headingCheck = (CheckBox) view.findViewById(R.id.entHeadingCheckBox);
		bearingCheck = (CheckBox) view.findViewById(R.id.entBearingCheckBox);
		distCheck = (CheckBox) view.findViewById(R.id.entDistanciaCheckBox);
		wptNextCheck = (CheckBox) view.findViewById(R.id.entWptNextCheckBox);
		destEteCheck = (CheckBox) view.findViewById(R.id.entDestEteCheckBox);
		xtkCheck = (CheckBox) view.findViewById(R.id.entXtkCheckBox);
		rotCheck = (CheckBox) view.findViewById(R.id.entRotCheckBox);
		rotPCheck = (CheckBox) view.findViewById(R.id.entRotPCheckBox);
		totalEtaCheck = (CheckBox) view.findViewById(R.id.entTotalEtaCheckBox);
		nextEtaCheck = (CheckBox) view.findViewById(R.id.entNextEtaCheckBox);
		nextEteCheck = (CheckBox) view.findViewById(R.id.entNextEteCheckBox);
		favEtaCheck = (CheckBox) view.findViewById(R.id.entFavEtaCheckBox);
		favEteCheck = (CheckBox) view.findViewById(R.id.entFavEteCheckBox);
		nextCourseCheck = (CheckBox) view
				.findViewById(R.id.entNextCourseCheckBox);

		// Get preferences
		prefs = getSharedPreferences();

		// Only the exact values 24 and 32 select small and medium. Any other stored value, such as
		// 40, selects big and is saved back as 48 on OK. With no stored value, the default of 32
		// selects medium.
		if (prefs.getInt(getKey() + "_size", 32) == 24)
			boxSizeRadio.check(R.id.boxSmallRadio);
		else if (prefs.getInt(getKey() + "_size", 32) == 32)
			boxSizeRadio.check(R.id.boxMediumRadio);
		else
			boxSizeRadio.check(R.id.boxBigRadio);

		JSONArray boxes;
		// With no stored list, the default array makes only position, speed and course checked.
		// The OK handler captures and reuses this string.
		String boxesLst = prefs.getString("informacion_set",
				"[\"position\", \"speed\", \"course\"]");

		try {

			// If parsing fails, execution jumps to the catch, and the checkboxes keep whatever
			// state the layout gives them.
			boxes = new JSONArray(boxesLst);

			// Searching the serialized array for the quoted name matches whole elements only. For
			// example, "\"rot\"" does not match inside "\"rotp\"" because the closing quote
			// differs.
			if (boxes.toString().contains("\"position\""))
				positionCheck.setChecked(true);
			else
				positionCheck.setChecked(false);

			if (boxes.toString().contains("\"time\""))
				timeCheck.setChecked(true);
			else
				timeCheck.setChecked(false);

			if (boxes.toString().contains("\"speed\""))
				speedCheck.setChecked(true);
			else
				speedCheck.setChecked(false);

			if (boxes.toString().contains("\"course\""))
				courseCheck.setChecked(true);
			else
				courseCheck.setChecked(false);

			if (boxes.toString().contains("\"heading\""))
				headingCheck.setChecked(true);
			else
				headingCheck.setChecked(false);

			if (boxes.toString().contains("\"bearing\""))
				bearingCheck.setChecked(true);
			else
				bearingCheck.setChecked(false);

			if (boxes.toString().contains("\"nextcourse\""))
				nextCourseCheck.setChecked(true);
			else
				nextCourseCheck.setChecked(false);

			if (boxes.toString().contains("\"dist\""))
				distCheck.setChecked(true);
			else
				distCheck.setChecked(false);

			if (boxes.toString().contains("\"wptnext\""))
				wptNextCheck.setChecked(true);
			else
				wptNextCheck.setChecked(false);

			if (boxes.toString().contains("\"destete\""))
				destEteCheck.setChecked(true);
			else
				destEteCheck.setChecked(false);

			if (boxes.toString().contains("\"totaleta\""))
				totalEtaCheck.setChecked(true);
			else
				totalEtaCheck.setChecked(false);

			if (boxes.toString().contains("\"nextete\""))
				nextEteCheck.setChecked(true);
			else
				nextEteCheck.setChecked(false);

			if (boxes.toString().contains("\"nexteta\""))
				nextEtaCheck.setChecked(true);
			else
				nextEtaCheck.setChecked(false);

			if (boxes.toString().contains("\"favete\""))
				favEteCheck.setChecked(true);
			else
				favEteCheck.setChecked(false);

			if (boxes.toString().contains("\"faveta\""))
				favEtaCheck.setChecked(true);
			else
				favEtaCheck.setChecked(false);

			if (boxes.toString().contains("\"xtk\""))
				xtkCheck.setChecked(true);
			else
				xtkCheck.setChecked(false);

			if (boxes.toString().contains("\"rot\""))
				rotCheck.setChecked(true);
			else
				rotCheck.setChecked(false);

			if (boxes.toString().contains("\"rotp\""))
				rotPCheck.setChecked(true);
			else
				rotPCheck.setChecked(false);

		} catch (Exception e) {
			// A parse failure is only logged, and the button listeners below are still attached.
			e.printStackTrace();
		}

		infoCancelBut = (Button) view.findViewById(R.id.infoSettCancelBut);
		infoOkBut = (Button) view.findViewById(R.id.infoSettOkBut);

		// Cancel closes the dialog without touching the editor, so nothing is saved.
		infoCancelBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				getDialog().dismiss();
			}
		});

		infoOkBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Nothing reaches storage until commit at the end of this handler.
				SharedPreferences.Editor editor = getEditor();

				// The size is written from the radio selection, and any state other than small or
				// medium is stored as 48.
				if (boxSizeRadio.getCheckedRadioButtonId() == R.id.boxSmallRadio)
					editor.putInt(getKey() + "_size", 24);
				else if (boxSizeRadio.getCheckedRadioButtonId() == R.id.boxMediumRadio)
					editor.putInt(getKey() + "_size", 32);
				else
					editor.putInt(getKey() + "_size", 48);

				JSONArray boxs;

				try {
					// The new list starts from the stored order, so boxes that stay checked keep
					// their positions and newly checked ones are added at the end.
					ArrayList<String> lst = new ArrayList<String>();

					// This re-parses the string read when the dialog was bound, not a fresh read,
					// so the added and removed names are relative to that snapshot.
					boxs = new JSONArray(boxesLst);

					for (int i = 0; i < boxs.length(); i++) {

						lst.add(boxs.get(i).toString());
					}

					// Each box follows the same pattern: a checked box not already in the array is
					// appended, and an unchecked box present in the array is removed. For example,
					// from ["position","speed","course"], checking time and unchecking speed gives
					// ["position","course","time"].
					if (positionCheck.isChecked()) {
						if (!boxs.toString().contains("\"position\""))
							lst.add("position");

						// Besides the array, every box also gets its own boolean under getKey()
						// plus "_" plus its name, written whether or not it changed.
						editor.putBoolean(getKey() + "_position", true);

					} else {
						if (boxs.toString().contains("\"position\""))
							lst.remove("position");

						editor.putBoolean(getKey() + "_position", false);
					}
					if (timeCheck.isChecked()) {
						if (!boxs.toString().contains("\"time\""))
							lst.add("time");

						editor.putBoolean(getKey() + "_time", true);

					} else {
						if (boxs.toString().contains("\"time\""))
							lst.remove("time");

						editor.putBoolean(getKey() + "_time", false);

					}
					if (speedCheck.isChecked()) {
						if (!boxs.toString().contains("\"speed\""))
							lst.add("speed");

						editor.putBoolean(getKey() + "_speed", true);

					} else {
						if (boxs.toString().contains("\"speed\""))
							lst.remove("speed");

						editor.putBoolean(getKey() + "_speed", false);
					}
					if (courseCheck.isChecked()) {
						if (!boxs.toString().contains("\"course\""))
							lst.add("course");

						editor.putBoolean(getKey() + "_course", true);

					} else {
						if (boxs.toString().contains("\"course\""))
							lst.remove("course");

						editor.putBoolean(getKey() + "_course", false);
					}
					if (headingCheck.isChecked()) {
						if (!boxs.toString().contains("\"heading\""))
							lst.add("heading");

						editor.putBoolean(getKey() + "_heading", true);

					} else {
						if (boxs.toString().contains("\"heading\""))
							lst.remove("heading");

						editor.putBoolean(getKey() + "_heading", false);
					}
					if (bearingCheck.isChecked()) {
						if (!boxs.toString().contains("\"bearing\""))
							lst.add("bearing");

						editor.putBoolean(getKey() + "_bearing", true);

					} else {
						if (boxs.toString().contains("\"bearing\""))
							lst.remove("bearing");

						editor.putBoolean(getKey() + "_bearing", false);
					}
					if (nextCourseCheck.isChecked()) {
						if (!boxs.toString().contains("\"nextcourse\""))
							lst.add("nextcourse");

						editor.putBoolean(getKey() + "_nextcourse", true);

					} else {
						if (boxs.toString().contains("\"nextcourse\""))
							lst.remove("nextcourse");

						editor.putBoolean(getKey() + "_nextcourse", false);
					}
					if (distCheck.isChecked()) {
						if (!boxs.toString().contains("\"dist\""))
							lst.add("dist");

						editor.putBoolean(getKey() + "_dist", true);

					} else {
						if (boxs.toString().contains("\"dist\""))
							lst.remove("dist");

						editor.putBoolean(getKey() + "_dist", false);
					}
					if (wptNextCheck.isChecked()) {
						if (!boxs.toString().contains("\"wptnext\""))
							lst.add("wptnext");

						editor.putBoolean(getKey() + "_wptnext", true);

					} else {
						if (boxs.toString().contains("\"wptnext\""))
							lst.remove("wptnext");

						editor.putBoolean(getKey() + "_wptnext", false);
					}
					if (destEteCheck.isChecked()) {
						if (!boxs.toString().contains("\"destete\""))
							lst.add("destete");

						editor.putBoolean(getKey() + "_destete", true);

					} else {
						if (boxs.toString().contains("\"destete\""))
							lst.remove("destete");

						editor.putBoolean(getKey() + "_destete", false);
					}
					if (totalEtaCheck.isChecked()) {
						if (!boxs.toString().contains("\"totaleta\""))
							lst.add("totaleta");

						editor.putBoolean(getKey() + "_totaleta", true);

					} else {
						if (boxs.toString().contains("\"totaleta\""))
							lst.remove("totaleta");

						editor.putBoolean(getKey() + "_totaleta", false);
					}
					if (nextEteCheck.isChecked()) {
						if (!boxs.toString().contains("\"nextete\""))
							lst.add("nextete");

						editor.putBoolean(getKey() + "_nextete", true);

					} else {
						if (boxs.toString().contains("\"nextete\""))
							lst.remove("nextete");

						editor.putBoolean(getKey() + "_nextete", false);
					}
					if (nextEtaCheck.isChecked()) {
						if (!boxs.toString().contains("\"nexteta\""))
							lst.add("nexteta");

						editor.putBoolean(getKey() + "_nexteta", true);

					} else {
						if (boxs.toString().contains("\"nexteta\""))
							lst.remove("nexteta");

						editor.putBoolean(getKey() + "_nexteta", false);
					}
					if (favEteCheck.isChecked()) {
						if (!boxs.toString().contains("\"favete\""))
							lst.add("favete");

						editor.putBoolean(getKey() + "_favete", true);

					} else {
						if (boxs.toString().contains("\"favete\""))
							lst.remove("favete");

						editor.putBoolean(getKey() + "_favete", false);
					}
					if (favEtaCheck.isChecked()) {
						if (!boxs.toString().contains("\"faveta\""))
							lst.add("faveta");

						editor.putBoolean(getKey() + "_faveta", true);

					} else {
						if (boxs.toString().contains("\"faveta\""))
							lst.remove("faveta");

						editor.putBoolean(getKey() + "_faveta", false);
					}
					if (xtkCheck.isChecked()) {
						if (!boxs.toString().contains("\"xtk\""))
							lst.add("xtk");

						editor.putBoolean(getKey() + "_xtk", true);

					} else {
						if (boxs.toString().contains("\"xtk\""))
							lst.remove("xtk");

						editor.putBoolean(getKey() + "_xtk", false);
					}
					if (rotCheck.isChecked()) {
						if (!boxs.toString().contains("\"rot\""))
							lst.add("rot");

						editor.putBoolean(getKey() + "_rot", true);

					} else {
						if (boxs.toString().contains("\"rot\""))
							lst.remove("rot");

						editor.putBoolean(getKey() + "_rot", false);
					}
					if (rotPCheck.isChecked()) {
						if (!boxs.toString().contains("\"rotp\""))
							lst.add("rotp");

						editor.putBoolean(getKey() + "_rotp", true);

					} else {
						if (boxs.toString().contains("\"rotp\""))
							lst.remove("rotp");

						editor.putBoolean(getKey() + "_rotp", false);
					}

					// The JSONArray collection constructor serializes the names in list order.
					boxs = new JSONArray(lst);

					// The list is saved under getKey() plus "_set". The read in onBindDialogView
					// uses the fixed key "informacion_set", so the two keys are the same only when
					// getKey() is "informacion".
					editor.putString(getKey() + "_set", boxs.toString());

					// commit writes synchronously before the dialog closes. It runs after every
					// put, so an exception earlier in the try saves nothing.
					editor.commit();

					// Dismissal only happens after a successful commit, so an exception leaves the
					// dialog open.
					getDialog().dismiss();

				} catch (Exception e) {

					// On failure, the size and flag puts queued on the editor are not committed
					// here.
					e.printStackTrace();
				}

			}
		});

		// Calling the superclass last lets DialogPreference do its own binding after the custom
		// views and listeners are set up.
		super.onBindDialogView(view);

	}
}
