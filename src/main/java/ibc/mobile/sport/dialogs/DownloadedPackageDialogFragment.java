package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;

/**
 * Offers to install a downloaded package. The local name shown in the message is passed back to
 * the host on Install.
 */
public class DownloadedPackageDialogFragment extends DialogFragment {
    // Use this instance of the interface to deliver action events.
    public DownloadedPackageListener mCallback;

    public interface DownloadedPackageListener {
        void onConfirmInstallPackage(String packageName);
    }

    /* Override the Fragment.onAttach() method to instantiate the DownloadedPackageListener. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement DownloadedPackageListener. Otherwise attaching
            // throws a ClassCastException.
            mCallback = (DownloadedPackageListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement DownloadedPackageListener");
        }
    }

    /* Override the Fragment.onDetach() method to unregister the DownloadedPackageListener. */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null; // Helps resolve memory leaks
    }

    private static final String LOCAL_NAME = "localName";

    // Creates an instance of this fragment and sets its arguments.
    // Supply local package name as an argument.
    public static DownloadedPackageDialogFragment newInstance(String localName) {
        DownloadedPackageDialogFragment frag = new DownloadedPackageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(LOCAL_NAME, localName);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The local name is appended after a single space, so a null name would display as the
        // text "null".
        builder.setMessage(getActivity().getResources().getString(R.string.msg_downloaded_install) + " " + getArguments().getString(LOCAL_NAME))
                .setTitle(getActivity().getResources().getString(R.string.title_app_upgrade))
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.button_install, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mCallback != null) {
                            // Passes the same argument string the message displayed. Nothing is
                            // sent while the fragment is detached.
                            mCallback.onConfirmInstallPackage(getArguments().getString(LOCAL_NAME));
                        }
                    }
                })
                .setNegativeButton(R.string.button_not_now, new DialogInterface.OnClickListener() {
                    // "Not now" only closes the dialog. The host is not told, since this fragment
                    // does not override onDismiss.
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        final AlertDialog dialog = builder.create();

        // Button colours are set on show because getButton returns null before then.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
        });

        return dialog;
    }
}
