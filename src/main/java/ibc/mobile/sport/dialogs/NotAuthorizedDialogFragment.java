/*
 * Shows an alert telling the user the device is not authorized, with the message chosen by an
 * integer fail code that newInstance stores in the fragment arguments. onAttach binds the host
 * activity as listener, onCreateDialog reads the code and builds the dialog, and onDismiss tells
 * the host through onNotAuthorizedShowed once the dialog closes. Only for code 1, when the
 * app_name_key resource equals "itrip", is there a positive button; it opens a Gmail compose
 * screen prefilled with the device details. Every other case shows just a close button.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.utils.UserEmailFetcher;

public class NotAuthorizedDialogFragment extends DialogFragment {
    
    /**
     * Bundle key under which newInstance stores the fail code and onCreateDialog reads it back.
     */
    private static final String FAILCODE = "failCode";
    
    /**
     * The host activity must implement this, and its single method is called from onDismiss after
     * the dialog closes.
     */
    public interface OnNotAuthorizedListener {
        void onNotAuthorizedShowed();
    }
    
    // Use this instance of the interface to deliver action events
    public OnNotAuthorizedListener mCallback;
    
    // Override the Fragment.onAttach() method to bind the host activity as the listener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as listener so we can send events to it
            mCallback = (OnNotAuthorizedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                                                 + " must implement OnUsuarioSavedListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach means the null check in onDismiss skips the callback
        // once the fragment no longer belongs to an activity.
        mCallback = null;
    }
    
    /**
     * The code is passed through arguments rather than a field so it survives the framework
     * recreating the fragment, because onCreateDialog reads it from getArguments().
     */
    public static NotAuthorizedDialogFragment newInstance(int failCode) {
        NotAuthorizedDialogFragment frag = new NotAuthorizedDialogFragment();
        Bundle args = new Bundle();
        args.putInt(FAILCODE, failCode);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onDismiss(final DialogInterface dialog) {
        try {
            // dismiss() is called here so the fragment is removed along with its dialog. Any
            // exception is printed and swallowed so that the host callback below still runs.
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mCallback != null) {
            mCallback.onNotAuthorizedShowed();
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These validation preferences supply a stored "serial" to show when Build.SERIAL reports
        // "unknown".
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences("iTripValidPrefs", Context.MODE_PRIVATE);
        PreferencesFacade validationPrefs = new AndroidPreferences(sharedPreferences);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.alert_light_frame)
                .setTitle(getActivity().getResources().getString(R.string.title_authorization_not))
                .setNegativeButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // The fail code selects the message: 1 is not authorized, 2 is cannot connect and 3 is
        // outdated. For example, newInstance(2) shows msg_authorization_not_connect. Any other
        // value leaves the dialog with only its title and close button.
        switch (getArguments().getInt(FAILCODE)) {
            case 1: {
                if (getResources().getString(R.string.app_name_key).equals("itrip")) {
                    // The serial shown is Build.SERIAL unless it equals "unknown". In that case
                    // the "serial" preference is used, and if that preference is absent the
                    // fallback is Build.SERIAL itself, so "unknown" is displayed.
                    builder.setMessage("Serial N°: "
                                               + (!Build.SERIAL.equals("unknown") ? Build.SERIAL : validationPrefs.getString("serial", Build.SERIAL))
                                               + "\n" + getActivity().getResources().getString(R.string.msg_authorization_not));
                    builder.setPositiveButton(getResources().getString(R.string.button_authorize), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The request goes to three fixed recipients. The body holds the user
                            // email, manufacturer, model, serial and Android release, and uses the
                            // same serial fallback as the message.
                            sendGMail(
                                    new String[] {"activation1@mail.example", "activation2@mail.example", "activation3@mail.example"},
                                    "iTrip 3 - Solicitud de activación de dispositivo",
                                    "Se solicita autorización para\nUsuario: " + UserEmailFetcher.getEmail
                                            (getActivity()) + "\nDispositivo: "
                                            + Build.MANUFACTURER + " " + Build.MODEL + "\nSerial: "
                                            + (!Build.SERIAL.equals("unknown") ? Build.SERIAL
                                                       : validationPrefs.getString("serial", Build.SERIAL))
                                            + "\nAndroid: " + Build.VERSION.RELEASE);
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Other app keys show the same serial line with a generic text and offer no
                    // authorize button.
                    builder.setMessage("Serial N°: "
                                               + (!Build.SERIAL.equals("unknown") ? Build.SERIAL : validationPrefs.getString("serial", Build.SERIAL))
                                               + "\n"+
                                               getActivity().getResources().getString(R.string.msg_authorization_not_generic));
                }
                break;
            }
            case 2: {
                builder.setMessage(getActivity()
                                           .getResources().getString(R.string.msg_authorization_not_connect));
                break;
            }
            case 3: {
                builder.setMessage(getActivity()
                                           .getResources().getString(R.string.msg_authorization_outdated));
                break;
            }
        }
        return builder.create();
    }
    
    public void sendGMail(String[] email, String subject, String content) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        // Restricting the intent to the Gmail package means no chooser is shown. If that package
        // cannot handle it, startActivity throws and the exception is only printed, so the user
        // sees nothing.
        emailIntent.setPackage("com.google.android.gm");
        try {
            startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
