/*
 * Shows a dialog listing map files that have updates, lets the user tick which ones to fetch, and
 * hands the ticked set back to the host activity. The list arrives through the constructor and
 * feeds a MapfilesRecyclerAdapter in onCreateDialog. On Update, the adapter's current list is
 * filtered and passed to AvailableUpdatesListener.onUpdateMapfiles. The host is taken as the
 * listener in onAttach and dropped in onDetach, so clicks after detaching deliver nothing. A
 * re-created instance has no list and is dismissed in onCreate.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.MapfilesRecyclerAdapter;
import ibc.mobile.sport.pojo.ServerMapfile;
import ibc.mobile.sport.utils.PreferencesFacade;
import ibc.mobile.sport.viewmodels.DataViewModel;

import java.util.ArrayList;
import java.util.List;

public class AvailableUpdatesDialogFragment extends DialogFragment {
    private DataViewModel dataViewModel;

    private RecyclerView mRecyclerView;
    private MapfilesRecyclerAdapter mapfilesAdapter;
    /**
     * Held only in this field, not in the arguments bundle, so it does not survive re-creation;
     * the no-arg constructor puts an empty list here instead.
     */
    private List<ServerMapfile> updatedFiles;

    public static final String AIS_WIFI_SETTINGS = "ais_wifi_settings";
    public static final String SERVER_ADDRESS = "ais_server_port";
    public static final String SERVER_PORT = "ais_server_address";
    public static final String AIS_MODE = "ais_mode";

    private PreferencesFacade prefFacade;

    // Use this instance of the interface to deliver action events.
    private AvailableUpdatesListener mCallback;

    private static final String DEFAULT_IP = "192.168.1.1";
    private static final String DEFAULT_PORT = "8888";

    /* Container Activity must implement this interface. */
    public interface AvailableUpdatesListener {
        /**
         * Receives a fresh list holding only the ticked entries that are not already downloading;
         * the list is empty if nothing qualifies.
         */
        void onUpdateMapfiles(List<ServerMapfile> updatedFiles);
    }

    /* Override the Fragment.onAttach() method to instantiate the
       AvailableUpdatesListener. */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast checks that the host implements the listener, so a host that does not fails
            // at attach time rather than on the first click.
            mCallback = (AvailableUpdatesListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface,
            //  throw exception.
            throw new ClassCastException(activity.toString() + " must implement AvailableUpdatesListener");
        }
    }

    /* Override the Fragment.onDetach() method to unregister the
       AvailableUpdatesListener. */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;  // Helps resolve memory leaks
    }

    public AvailableUpdatesDialogFragment(List<ServerMapfile> updated) {
        this.updatedFiles = updated;
    }

    /**
     * Used by the system when it re-creates the fragment. No list is known then, so onCreate
     * dismisses it.
     */
    public AvailableUpdatesDialogFragment() {
        this(new ArrayList<>());
    }

    public static AvailableUpdatesDialogFragment newInstance(List<ServerMapfile> updated) {
        AvailableUpdatesDialogFragment frag = new AvailableUpdatesDialogFragment(updated);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the system: the list is gone and SplashActivity's check offers it again.
        if (savedInstanceState != null) {
            // dismissAllowingStateLoss commits the removal even if the fragment manager's state is
            // already saved; the rest of onCreate still runs, so the view model is obtained either
            // way.
            dismissAllowingStateLoss();
        }
        ITripApplication application = (ITripApplication) requireActivity().getApplicationContext();
        // Uses the application as the ViewModelStoreOwner, so this DataViewModel is the instance
        // shared with any other code that asks the same owner for it, and it outlives this dialog.
        this.dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated here because the dialog is built with AlertDialog.Builder, not
        // onCreateView; the result is installed below with setView.
        View layout = inflater.inflate(R.layout.fragment_dialog_available_updates, (ViewGroup) getActivity().findViewById(R.id.availableUpdatesDialogRoot));

        mRecyclerView = layout.findViewById(R.id.mapfilesRecyclerView);
        // The Update handler reads the selections back through the adapter's getMapfileList, not
        // from updatedFiles.
        mapfilesAdapter = new MapfilesRecyclerAdapter(getContext(), updatedFiles);

        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(layout.getContext());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mapfilesAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getActivity().getResources().getString(R.string.title_available_updates))
                .setPositiveButton(getResources().getString(R.string.button_update),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // mCallback is null after onDetach, so a late click reports
                                // nothing; the dialog still closes because AlertDialog buttons
                                // dismiss after their handler runs.
                                if (mCallback != null) {
                                    List<ServerMapfile> updateMapfiles = new ArrayList<>();
                                    for (ServerMapfile mapfile : mapfilesAdapter.getMapfileList()) {
                                        // Example: with A ticked, B ticked but already downloading
                                        // and C unticked, only A is added, so the host is not
                                        // asked to fetch a file that is in progress.
                                        if (mapfile.isChecked() && !mapfile.isDownloading()) {
                                            updateMapfiles.add(mapfile);
                                        }
                                    }
                                    mCallback.onUpdateMapfiles(updateMapfiles);
                                }
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(dialogInterface -> {
            // Buttons exist only once the dialog is shown, so getButton would return null before
            // this listener runs; both buttons get the same colour.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark));
        });

        return dialog;
    }
}
