/*
 * Shows a small menu for one waypoint. It offers to start navigating to the waypoint or, when the
 * waypoint is already the current target, to end navigation. The host activity must implement
 * OnNavigationPointMenuListener; the dialog holds it from onAttach to onDetach and calls it after
 * dismissing itself. Before inflating its layout, the dialog reads the waypoint's showing flag
 * from the content provider and passes it on when navigation starts.
 */
package ibc.mobile.sport.dialogs;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;

public class StartNavPointDialogFragment extends DialogFragment {
    private OnNavigationPointMenuListener mCallback;
    private static final String WPT_ID = "wptId";
    private static final String CURR_ID = "currId";

    // Container Activity must implement this interface
    public interface OnNavigationPointMenuListener {
        /**
         * Receives the waypoint id and the showing value read from the provider when the dialog
         * opened.
         */
        public void onNavigationPointIni(long _id, Integer showing);
        public void onNavigationPointEnd();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that does not implement the interface, and the rethrown
            // exception names that host.
            mCallback = (OnNavigationPointMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTrackMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Both ids are unboxed into the arguments bundle, so neither may be null.
     */
    public static StartNavPointDialogFragment newInstance(Long wptId, Long currId) {
        StartNavPointDialogFragment frag = new StartNavPointDialogFragment();
        Bundle args = new Bundle();
        args.putLong(WPT_ID, wptId);
        args.putLong(CURR_ID,currId);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        final long wptId = getArguments().getLong(WPT_ID);
        final long currId = getArguments().getLong(CURR_ID);
        /* Get showing flag */
        Cursor cur = this.getActivity().getContentResolver().query(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + wptId),
                new String[]{ "_id", "showing"}, null, null, null);
        // Expects the waypoint row to exist, since the flag is read straight from the first row.
        cur.moveToFirst();
        final int showing = cur.getInt(cur.getColumnIndexOrThrow("showing"));
        cur.close();
        final View view = inflater.inflate(R.layout.fragment_dialog_init_nav_point, container);
        TextView iniNavView = (TextView) view.findViewById(R.id.iniNavView);
        TextView endNavView = (TextView) view.findViewById(R.id.endNavView);
        // When this waypoint is already the current navigation target, the start option is hidden
        // and the end option is shown.
        if(wptId == currId){
            iniNavView.setVisibility(View.GONE);
            endNavView.setVisibility(View.VISIBLE);
        }
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        iniNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog dismisses itself before notifying the host, so the host reacts with
                // the menu already closing.
                StartNavPointDialogFragment.this.dismiss();
                mCallback.onNavigationPointIni(wptId, showing);
            }});

        endNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartNavPointDialogFragment.this.dismiss();
                mCallback.onNavigationPointEnd();
            }});
        return view;
    }

}
