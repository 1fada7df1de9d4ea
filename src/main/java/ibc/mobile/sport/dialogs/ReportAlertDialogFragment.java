/*
 * Asks the user to confirm a report, showing the avatars of the groups in the stored profile and a
 * checkbox to stop the prompt showing again. onCreateDialog parses the profile JSON from
 * "profilePrefs", lays the groups out in a grid, and installs the button handlers in an
 * OnShowListener. Accept dismisses the dialog and passes the checkbox state to the host through
 * onConfirmReport, while cancel only dismisses. The host is bound in onAttach and released in
 * onDetach.
 */
package ibc.mobile.sport.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.GroupsAvatarAdapter;
import ibc.mobile.sport.pojo.Group;
import ibc.mobile.sport.pojo.ProfileModel;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;

import java.lang.reflect.Type;
import java.util.List;

public class ReportAlertDialogFragment extends DialogFragment {
	
	public interface ReportAlertListener {
		void onConfirmReport(boolean notShowAgain);
	}
	
	/**
	 * The host is set in onAttach and cleared in onDetach; the accept handler calls it directly.
	 */
	private ReportAlertListener listener;
	
	public static ReportAlertDialogFragment newInstance() {
		ReportAlertDialogFragment frag = new ReportAlertDialogFragment();
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater =
                (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View layout = inflater.inflate(R.layout.fragment_dialog_report_alert, null);

		PreferencesFacade profilePrefs = new AndroidPreferences(requireContext().getSharedPreferences("profilePrefs", Context.MODE_PRIVATE));

		Gson gson = new Gson();

		String profileJson = profilePrefs.getString("profile_json", null);

		Type type = new TypeToken<ProfileModel>() {}.getType();

		// The profile is stored as JSON and rebuilt into a ProfileModel by Gson, using a TypeToken
		// for the target type.
		ProfileModel profileModel = gson.fromJson(profileJson, type);

		CheckBox notShowAgainCheckBox = layout.findViewById(R.id.notShowAgainCheckBox);

		RecyclerView groupsRecyclerView = layout.findViewById(R.id.groupsRecyclerView);

		List<Group> items = profileModel.getGroups();

		int groupsSize = items.size();

		// One column per group, at least 1 and at most 6
		int gridSize = groupsSize < 6 ? (items.size() > 0 ? items.size() : 1) : 6;

		// Worked cases for the column count: 0 groups give 1 column, 3 groups give 3, and 9 groups
		// give 6 columns over two rows.
		GridLayoutManager layoutManager = new GridLayoutManager(requireContext(),gridSize);

		groupsRecyclerView.setLayoutManager(layoutManager);

		GroupsAvatarAdapter adapter = new GroupsAvatarAdapter(requireContext(), items);

		groupsRecyclerView.setAdapter(adapter);

		// The buttons get null listeners here and their real handlers in the OnShowListener. This
		// is because AlertDialog buttons only exist once the dialog is shown, so getButton must be
		// called there.
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
				.setView(layout)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(getActivity().getResources().getString(R.string.title_share_pos))
				.setPositiveButton(getResources().getString(R.string.button_accept), null)
				.setNegativeButton(getResources().getString(R.string.button_cancel), null);

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(dialogInterface -> {
			Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

			if (positiveButton != null) {
				positiveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondary));
				// Dismisses first, then reports whether the not-show-again box was ticked. The
				// checkbox view still holds its state after the dismiss.
				positiveButton.setOnClickListener(v -> {
					dismiss();
					listener.onConfirmReport(notShowAgainCheckBox.isChecked());
				});
			}

			if (negativeButton != null) {
				negativeButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorOnSecondary));
				// Cancel closes without any callback to the host.
				negativeButton.setOnClickListener(v -> dismiss());
			}
		});
		
		return dialog;
	}
	
	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The listener is taken from the activity, not from the passed context, and an attach to a
		// host lacking the interface fails immediately.
		Activity activity = requireActivity();
		
		if (activity instanceof ReportAlertListener) {
			listener = (ReportAlertListener) activity;
		} else {
			throw new ClassCastException(activity.toString() +
			" must implement ReportAlertListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		listener = null;
	}
}
