/*
 * Asks the user whether to download an app upgrade and reports the answer to the host activity
 * through DownloadPackageListener. The version name travels in the arguments bundle set by
 * newInstance, so it survives re-creation and is read back when Download is pressed. Every way the
 * dialog closes, whether Download, Cancel, back or a tap outside, ends in onDismiss. The host
 * therefore gets onDismissDownloadPackage after onInitDownloadPackage, and also on its own.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

public class DownloadPackageDialogFragment extends DialogFragment {
    // Use this instance of the interface to deliver action events.
    public DownloadPackageListener mCallback;

    public interface DownloadPackageListener {
        /**
         * Gets the version name exactly as it was passed to newInstance.
         */
        void onInitDownloadPackage(String versionName);
        /**
         * Fired from onDismiss for every close, so it must not assume the user declined.
         */
        void onDismissDownloadPackage();
    }

    /* Override the Fragment.onAttach() method to instantiate the DownloadPackageListener. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (DownloadPackageListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnUsuarioSavedListener");
        }
    }

    /* Override the Fragment.onDetach() method to unregister the DownloadPackageListener. */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // Helps resolve memory leaks
    }

    /**
     * Bundle key shared by newInstance and the Download handler; both must use it for the name to
     * round-trip.
     */
    private static final String VERSION_NAME = "versionName";

    // Creates an instance of this fragment and sets its arguments. Supply the version name as an argument.
    public static DownloadPackageDialogFragment newInstance(String packageVersionName) {
        DownloadPackageDialogFragment frag = new DownloadPackageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(VERSION_NAME, packageVersionName);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        System.out.println("APP VERSION DISMISS DOWNLOAD DIALOG");
        // Null once the fragment has detached, in which case nothing is reported.
        if (mCallback != null) {
            mCallback.onDismissDownloadPackage();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.title_app_upgrade))
                .setPositiveButton(getResources().getString(R.string.button_download),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (mCallback != null) {
                                    // getArguments() is non-null only when the fragment came from
                                    // newInstance or was restored from such an instance.
                                    mCallback.onInitDownloadPackage(getArguments().getString(VERSION_NAME));
                                }
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    // The handler does nothing; the button still closes the dialog, and onDismiss
                    // then notifies the host.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.setMessage(getActivity().getResources().getString(R.string.msg_download_upgrade));
        final AlertDialog dialog = builder.create();

        // Buttons are created only when the dialog is shown, so their colour is set here rather
        // than right after create().
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
        });

        return dialog;
    }

 }
