/*
 * Edits a stored track's name, colour and backup settings in a dialog, then queues an upload of
 * tracks. onCreateDialog loads the user's profile from shared preferences, reads the track row
 * through the content provider and fills in the fields. The colour picker updates currentColor,
 * which saveTrackName later writes. Pressing Save validates the name, updates the row, replaces
 * any queued send job with a new TracksSendWorker request and closes the dialog.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.chiralcode.colorpicker.ColorPickerDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.ColorUtils;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.utils.Validation;
import ibc.mobile.sport.workers.TracksSendWorker;

import java.lang.reflect.Type;

public class TrackNameDialogFragment extends DialogFragment {
    private PreferencesFacade profilePrefs;
    private ProfileModel profileModel;
    private ImageView colorView;
    /**
     * Track colour as a hex string. It starts as the colorTrack resource, is replaced by the
     * stored colour and then by picker choices, and is written on save.
     */
    private String currentColor;

    /**
     * The id is read back in onCreateDialog to load and later update that track row.
     */
    public static TrackNameDialogFragment newInstance(int _id) {
        TrackNameDialogFragment frag = new TrackNameDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", _id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the _id from the bundle
        final Integer _id = getArguments().getInt("_id");
        final View layout = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_dialog_track_name, null);
        profilePrefs = new AndroidPreferences(requireContext().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));
        Gson gson = new Gson();
        // Expects a profile to be stored under profile_json. Gson turns it into a ProfileModel
        // whose group list decides whether public scope is offered.
        String json = profilePrefs.getString("profile_json", null);
        Type type = new TypeToken<ProfileModel>() {}.getType();
        profileModel = gson.fromJson(json, type);
        currentColor = ColorUtils.colorToHex(requireContext().getColor(R.color.colorTrack));
        final EditText trackView = (EditText) layout.findViewById(R.id.nameView);
        final CheckBox sendBox = (CheckBox) layout.findViewById(R.id.backupCheckBox);
        final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.scopeRadio);
        // With no groups, the public radio button is disabled, so only private scope can be
        // picked.
        if (profileModel.getGroups().size() == 0) {
            final RadioButton scopeField = (RadioButton) layout.findViewById(R.id.scopePublicRadio);
            scopeField.setEnabled(false);
        }
        colorView = layout.findViewById(R.id.colorView);
        colorView.setOnClickListener(l -> {
            showColorPickerDialog();
        });
        String[] projection = {"name", "scope", "color"};
        Cursor cur = this.getActivity().getContentResolver().query(Uri.parse(IbcProvider.TRACK_URI + "/" + _id.toString()),
                projection, null, null, null);
        if(cur != null) {
            cur.moveToFirst();
            trackView.setText(cur.getString(cur.getColumnIndexOrThrow("name")));
            int scope = cur.getInt(cur.getColumnIndexOrThrow("scope"));
            // Saved as -1 when backup is unchecked, 0 or 1 otherwise.
            sendBox.setChecked(scope >= 0);
            // Scope 0 selects private, while both 1 and -1 select public, so a track without
            // backup opens with public preselected.
            radioGroup.check(scope == 0 ? R.id.scopePrivateRadio : R.id.scopePublicRadio);
            String color = cur.getString(cur.getColumnIndexOrThrow("color"));
            // A null stored colour keeps the default. Color.parseColor throws on a string it
            // cannot parse, such as one missing the leading #.
            currentColor = (color != null) ? color: currentColor;
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor(currentColor), PorterDuff.Mode.SRC_IN);
            colorView.setColorFilter(colorFilter);
            cur.close();
        }
        // The positive button gets no listener here because AlertDialog dismisses on any click.
        // The real handler is attached in the show listener, so a failed validation leaves the
        // dialog open.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.label_track_edit)
                .setPositiveButton(getResources().getString(R.string.button_save), null)
                .setNegativeButton(R.string.button_cancel, (dialog, id) -> { dialog.dismiss(); });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> {
            final Button buttonSave = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            final Button buttonCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttonSave.setTextColor(ContextCompat.getColor(this.requireContext(),R.color.colorSecondary));
            buttonCancel.setTextColor(ContextCompat.getColor(this.requireContext(),R.color.colorOnSecondary));
            buttonSave.setOnClickListener(v -> {
                if (Validation.hasText(trackView)) {
                    // Backup checked with private chosen gives scope 0 and sync 1, and with public
                    // it gives scope 1 and sync 1. Backup unchecked gives scope -1 and sync 0,
                    // whichever radio button is selected.
                    int checkRadio = sendBox.isChecked() ? (radioGroup.getCheckedRadioButtonId() == R.id.scopePrivateRadio ? 0 : 1) : -1;
                    int send = sendBox.isChecked() ? 1 : 0;
                    String name = trackView.getText().toString();
                    saveTrackName(_id, name, send, checkRadio);
                    callSendTracksWorker();
                    // dismissAllowingStateLoss lets the dialog close even if the host's state has
                    // already been saved.
                    TrackNameDialogFragment.this.dismissAllowingStateLoss();
                } else {
                    ((ITripActivity) requireActivity()).showToastWarning("Campos Requeridos!");
                }
            });
        });
        return dialog;
    }
    /**
     * Opens the picker seeded with currentColor. A chosen colour only updates currentColor and
     * tints the icon; it reaches the database only when Save is pressed.
     */
    public void showColorPickerDialog(){
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(requireContext(), Color.parseColor(currentColor),
                color -> {
                    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                    currentColor = ColorUtils.colorToHex(color);
                    colorView.setColorFilter(colorFilter);
                });
        colorPickerDialog.setOnShowListener(dialogInterface -> {
            colorPickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(requireContext(),android.R.color.holo_blue_dark));
            colorPickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(),R.color.colorOnSecondary));
        });

        colorPickerDialog.show();
    }
    /**
     * Overwrites name, color, scope and sync on the track row with the given id and leaves other
     * columns untouched.
     */
    private void saveTrackName(Integer trackId, String trackName, int send, int checkRadio) {
        ContentValues values = new ContentValues();
        values.put("name", trackName);
        values.put("color", currentColor);
        values.put("scope", checkRadio);
        values.put("sync", send);
        getActivity().getContentResolver().update(Uri.parse((IbcProvider.TRACK_URI + "/" + trackId)), values, null, null);

    }
    private void callSendTracksWorker() {
        OneTimeWorkRequest tracksSendWorkRequest =
                new OneTimeWorkRequest.Builder(TracksSendWorker.class)
                        .build();
        String UNIQUE_WORK_NAME = "tracks_send_work";
        // Under REPLACE, any pending or running job with this name is cancelled and replaced, so
        // at most one track send is queued at a time.
        WorkManager.getInstance(requireContext()).cancelUniqueWork(UNIQUE_WORK_NAME);
        WorkManager.getInstance(requireContext()).enqueueUniqueWork(UNIQUE_WORK_NAME,
                ExistingWorkPolicy.REPLACE, tracksSendWorkRequest);
    }
}
