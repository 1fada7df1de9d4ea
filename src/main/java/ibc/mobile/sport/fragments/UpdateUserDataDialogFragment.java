/*
 * Dialog that shows the account email, serial and contact phone given in its arguments and lets
 * the user enter a name and a phone number. newInstance packs the values into the argument bundle,
 * and onCreateDialog reads them back to fill the views. When both fields have text, the values go
 * to the host activity through UpdateUserListener and the dialog closes. The host must implement
 * the listener: it is cast in onAttach and cleared in onDetach.
 */
package ibc.mobile.sport.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.utils.Validation;

public class UpdateUserDataDialogFragment extends DialogFragment {

    TextView emailTextView;
    TextView tokenTextView;
    EditText nameView;
    EditText phoneView;
    Button updateButton;
    Button selectEmailButton;
    TextView contactPhoneView;

    Integer activationId;

    private PreferencesFacade validationPrefs;

    public interface UpdateUserListener {
        void onUpdateUser(String name, String phone);
    }

    private UpdateUserListener listener;

    /**
     * Every value travels in the argument bundle, so it survives the fragment being recreated.
     */
    public static UpdateUserDataDialogFragment newInstance(Integer activationId, String email, String serial,
                                                           String contactPhone, String name, String phone) {
        UpdateUserDataDialogFragment frag = new UpdateUserDataDialogFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("serial", serial);
        args.putInt("activation_id", activationId);
        args.putString("contact_phone", contactPhone);
        args.putString("name", name);
        args.putString("phone", phone);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instantiate facade
        this.validationPrefs = new AndroidPreferences(requireActivity()
                .getSharedPreferences("iTripValidPrefs", Context.MODE_PRIVATE));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // init dialog view
        LayoutInflater inflater = (LayoutInflater) requireActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Two-argument inflate attaches the layout to the given parent when it is non-null and
        // returns that parent. When the activity has no view with this id, it returns the inflated
        // dialog layout itself.
        View layout = inflater.inflate(R.layout.fragment_dialog_update_user_data, (ViewGroup)
                requireActivity().findViewById(R.id.notRegisteredDialogRoot));

        activationId = getArguments().getInt("activation_id");

        emailTextView = layout.findViewById(R.id.emailTextView);
        tokenTextView = layout.findViewById(R.id.tokenTextView);
        nameView = layout.findViewById(R.id.nameView);
        phoneView = layout.findViewById(R.id.phoneView);
        updateButton = layout.findViewById(R.id.updateButton);
        contactPhoneView = layout.findViewById(R.id.contactPhoneView);

        emailTextView.setText(getArguments().getString("email"));
        tokenTextView.setText(getArguments().getString("serial"));
        contactPhoneView.setText(getArguments().getString("contact_phone"));

        String name = getArguments().getString("name");
        String phone = getArguments().getString("phone");

        // if contains a space
        if (name != null && name.contains(" ")) {
            nameView.setText(name);
        }
        else {
            nameView.setText("");
        }
        phoneView.setText(phone);

        // Clicks do nothing while no listener is attached. Both fields are checked before the
        // decision, and the callback runs only when each has text.
        updateButton.setOnClickListener(v -> {

            if (listener != null) {
                boolean validate = true;
                // first let's check if valid inputs
                if (!Validation.hasText(nameView))
                    validate = false;
                if (!Validation.hasText(phoneView))
                    validate = false;
                if (validate) {
                    try {
                        listener.onUpdateUser(nameView.getText().toString(),
                                phoneView.getText().toString());
                        // dismissAllowingStateLoss closes the dialog even if the activity has
                        // already saved its state. If the callback throws, the error is printed
                        // and the dialog stays open.
                        dismissAllowingStateLoss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Framework AlertDialog with no dialog buttons. Apart from cancelling, only the update
        // button closes it, and only on valid input.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireActivity())
                        .setView(layout)
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(getActivity().getResources()
                                .getString(R.string.label_update_data));
        AlertDialog dialog = builder.create();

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
        Activity activity = requireActivity();
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (UpdateUserListener) activity;
        }
        catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement UpdateUserListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click arriving after detach finds no listener and does nothing.
        listener = null;
    }
}
