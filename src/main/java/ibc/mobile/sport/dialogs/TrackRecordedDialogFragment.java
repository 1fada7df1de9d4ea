/*
 * Shows the dialog that follows a finished track recording. It loads the stored user profile and
 * prefills the track name from the content provider. It lets the user tint the track colour and
 * choose whether to back the track up and with what scope. Any of the three buttons writes name,
 * colour, scope and sync back to the track row, closes the dialog and reports the choice to the
 * host activity through OnTrackRecordedListener. The host must implement that listener, and
 * currentColor is the state shared between the colour picker and the save.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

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

import java.lang.reflect.Type;

public class TrackRecordedDialogFragment extends DialogFragment {

    /**
     * Keys for the arguments Bundle filled by newInstance; the track id uses the literal key "_id"
     * instead.
     */
    private static final String VESSEL_NAME = "vesselName";
    private static final String MMSI = "mmsi";
    private ImageView colorView;
    private int nextAction =0;
    /**
     * Parsed from the "profile_json" preference each time onCreateDialog runs; only its group list
     * is consulted here.
     */
    private ProfileModel profileModel;
    private PreferencesFacade profilePrefs;
    /**
     * Hex string of the chosen colour: it starts from the colorTrack resource, is replaced by each
     * colour picker selection, and is written to the track row by saveTrackName.
     */
    private String currentColor;

    /**
     * scope arrives as -1 (no backup), 0 (private) or 1 (other scope), and nextAction as 2, 0 or 1
     * for the positive, neutral and negative buttons.
     */
    public interface OnTrackRecordedListener{
            void onTrackExport(Integer trackId, int scope, int  nextAction);
            void onTrackDialogDismissed();
     }

    private OnTrackRecordedListener mCallback;
    //Este metodo es llamado cuándo el fragmente está "sujeto" a la actividad que lo creo.
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verifica que la actividad que contiene el fragmento implementen
        // la interface.
        try {
            mCallback = (OnTrackRecordedListener) activity;
        } catch (ClassCastException e) {
            // Si no, lanza una excepcion
            throw new ClassCastException(activity.toString()
                    + " must implement OnExportSavedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * The values go into the arguments Bundle so they survive fragment recreation; putInt takes an
     * int, so a null trackId or mmsi throws NullPointerException during unboxing.
     */
    public static TrackRecordedDialogFragment newInstance( Integer trackId, Integer mmsi, String vesselName) {

        TrackRecordedDialogFragment frag = new TrackRecordedDialogFragment();
        Bundle args = new Bundle();
        args.putInt("_id", trackId);
        args.putString(VESSEL_NAME, vesselName);
        args.putInt(MMSI, mmsi);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallback != null) {
            mCallback.onTrackDialogDismissed();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on the arguments set by newInstance; a fragment built with the plain constructor
        // has no arguments.
        Integer trackId = getArguments().getInt("_id");

        View layout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_dialog_track_recorded, null);

        // Expects a profile to have been stored under "profile_json" in the "profilePrefs" file
        // before this dialog opens, because the group list is read from it just below.
        profilePrefs = new AndroidPreferences(requireContext().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));
        Gson gson = new Gson();
        String json = profilePrefs.getString("profile_json", null);
        Type type = new TypeToken < ProfileModel > (){}.getType();
        profileModel = gson.fromJson(json, type);
        currentColor=ColorUtils.colorToHex(requireContext().getColor(R.color.colorTrack));

        final EditText nameField = (EditText) layout.findViewById(R.id.nameView);
        final CheckBox backupCheckBox = (CheckBox) layout.findViewById(R.id.backupCheckBox);
        final RadioGroup scopeRadioGroup = (RadioGroup) layout.findViewById(R.id.scopeRadio);
        // With no groups in the profile, the public scope option cannot be picked.
        if(profileModel.getGroups().size() == 0) {
            RadioButton scopePublicRadioButton = (RadioButton)layout.findViewById( R.id.scopePublicRadio );
            scopePublicRadioButton.setEnabled( false );
        }
        colorView = layout.findViewById(R.id.colorView);
        // SRC_IN keeps the icon's shape but paints every opaque pixel with the current colour.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor(currentColor), PorterDuff.Mode.SRC_IN);
        colorView.setColorFilter( colorFilter );
        colorView.setOnClickListener(v -> {
            showColorPickerDialog();
        });

        // Only the name column is copied into the field; when the cursor is empty the field stays
        // blank, and the cursor is closed on both branches.
        Cursor c = getActivity().getContentResolver().query(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId.toString() ),
                new String[]{"name", "scope", "color"}, null, null, null);

        if (c != null && c.moveToFirst()) {
            nameField.setText(c.getString(c.getColumnIndexOrThrow("name")));
            c.close();
         } else if (c != null) {
            c.close();
         }
        // INVISIBLE rather than GONE keeps the radio group's space, so the layout does not shift
        // when backup is toggled.
        backupCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                                                      @Override
                                                      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                          scopeRadioGroup.setVisibility(isChecked?View.VISIBLE:View.INVISIBLE);
                                                      }});

        // The buttons get null listeners here and real ones in the show listener, which replaces
        // AlertDialog's automatic dismiss, so an empty name leaves the dialog open with a warning.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setView(layout)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.title_track_record))
                .setPositiveButton(R.string.button_show, null)
                .setNegativeButton(R.string.button_share, null)
                .setNeutralButton(R.string.button_accept, null);

        final AlertDialog dialog = builder.create();

        // Button views exist only once the dialog is shown, so colouring them and attaching click
        // handlers has to wait for this callback.
        dialog.setOnShowListener((dialogInterface) -> {
            Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (buttonPositive != null) {
                buttonPositive.setTextColor(ContextCompat.getColor(requireContext(),R.color.colorSecondary));
                buttonPositive.setOnClickListener(v -> {

                    // The scope is worked out as follows: unchecked backup gives -1; checked with
                    // the private radio gives 0; checked with any other radio, or none, gives 1.
                    // Example: backup ticked and public selected gives syncOption 1 and isSync 1.
                    if(Validation.hasText(nameField)) {
                        int syncOption;
                        if (!backupCheckBox.isChecked()) {
                            syncOption = -1;
                        } else {
                            if (scopeRadioGroup.getCheckedRadioButtonId() == R.id.scopePrivateRadio) {
                                syncOption = 0;
                            } else syncOption = 1;
                        }
                        int isSync = backupCheckBox.isChecked() ? 1 : 0;
                        // The row is updated before the dialog closes and before the host is told,
                        // so the host sees the new name, colour and scope.
                        saveTrackName(trackId, nameField.getText().toString(), isSync, syncOption);
                        dismissAllowingStateLoss();
                        mCallback.onTrackExport(trackId, syncOption, 2);
                    }
                    else {
                        ((ITripActivity)requireActivity()).showToastWarning("Campos Requeridos!");
                    }
                });
            }

            if (buttonNeutral != null) {
                buttonNeutral.setTextColor(ContextCompat.getColor(requireContext(),R.color.colorOnSecondary));
                // Same save path as the positive button, but it reports next action 0.
                buttonNeutral.setOnClickListener(v -> {
                    if(Validation.hasText(nameField)) {
                        int syncOption;
                        if (!backupCheckBox.isChecked()) {
                            syncOption = -1;
                        } else {
                            if (scopeRadioGroup.getCheckedRadioButtonId() == R.id.scopePrivateRadio) {
                                syncOption = 0;
                            } else syncOption = 1;
                        }

                        int isSync = backupCheckBox.isChecked() ? 1 : 0;
                        saveTrackName(trackId, nameField.getText().toString(), isSync, syncOption);
                        dismissAllowingStateLoss();
                        mCallback.onTrackExport(trackId, syncOption, 0);
                    }
                    else {
                        ((ITripActivity)requireActivity()).showToastWarning("Campos Requeridos!");
                    }
                });
            }

            if (buttonNegative != null) {
                buttonNegative.setTextColor(ContextCompat.getColor(requireContext(),R.color.colorSecondary));
                // Same save path again, reporting next action 1.
                buttonNegative.setOnClickListener(v -> {
                    if(Validation.hasText(nameField)) {
                        int syncOption;
                        if (!backupCheckBox.isChecked()) {
                            syncOption = -1;
                        } else {
                            if (scopeRadioGroup.getCheckedRadioButtonId() == R.id.scopePrivateRadio) {
                                syncOption = 0;
                            } else syncOption = 1;
                        }

                        int isSync = backupCheckBox.isChecked() ? 1 : 0;
                        saveTrackName(trackId, nameField.getText().toString(), isSync, syncOption);
                        dismissAllowingStateLoss();
                        mCallback.onTrackExport(trackId, syncOption, 1);
                    }
                    else {
                        ((ITripActivity)requireActivity()).showToastWarning("Campos Requeridos!");
                    }});
                      }
            });

        return dialog;
    }

    /**
     * Opens a picker seeded with currentColor; a selection changes only currentColor and the tint,
     * and the colour is stored only when one of the main dialog's buttons saves the track.
     */
    public void showColorPickerDialog(){
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(requireContext(),
                Color.parseColor(currentColor), new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter( color, PorterDuff.Mode.SRC_IN );
                currentColor=ColorUtils.colorToHex(color);
                colorView.setColorFilter( colorFilter  );
            }});
        // Button colours are set on show because the picker's buttons exist only then.
        colorPickerDialog.setOnShowListener((dialogInterface) -> {
            Button buttonPositive = colorPickerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button buttonNegative = colorPickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonPositive.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
            buttonNegative.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
        });
        colorPickerDialog.show();
    }

    /**
     * Overwrites name, color, scope and sync on the single row addressed by TRACK_URI/trackId;
     * when backup is off, scope is stored as -1 with sync 0.
     */
    private void saveTrackName ( Integer trackId, String trackName, int sync, int scope){
        ContentValues values = new ContentValues();
        values.put("name", trackName);
        values.put("color", currentColor);
        values.put("scope", scope);
        values.put("sync", sync);
        getActivity().getContentResolver().update(Uri.parse(IbcProvider.TRACK_URI + "/" + trackId), values, null, null);
    }
}
