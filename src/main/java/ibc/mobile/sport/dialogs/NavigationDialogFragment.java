/*
 * A dialog that lets the host activity start or stop navigation on a route. newInstance stores the
 * route id and the current id as arguments. onCreateView reads the route's showing value from the
 * content provider, inflates the layout and picks which options to show. Each option dismisses the
 * dialog and then calls the host activity, which must implement the listener; onAttach captures it
 * and onDetach clears it.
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

import androidx.fragment.app.DialogFragment;

import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;

public class NavigationDialogFragment extends DialogFragment {

    /**
     * Argument keys that newInstance writes and onCreateView reads back.
     */
    private static final String ROUTE_ID = "routeId";
    private static final String CURR_ID = "currId";

    /**
     * Callbacks to the host activity; showMode is 0 from the first start option and 1 from the
     * description option.
     */
    public interface OnNavigationMenuListener {
        public void onNavigationIni(long routeId, Integer showing, int showMode);
        public void onNavigationEnd();
    }

    private OnNavigationMenuListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that doesn't implement the listener fails here, at attach time, rather than
            // later on a click.
            mCallback = (OnNavigationMenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTrackMenuListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        mCallback = null;
    }

    public static NavigationDialogFragment newInstance(Long routeId, Long currId) {
        NavigationDialogFragment frag = new  NavigationDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ROUTE_ID, routeId);
        args.putLong(CURR_ID, currId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long routeId = getArguments().getLong(ROUTE_ID);
        long currId = getArguments().getLong(CURR_ID);
        // Fetches the single route row by appending its id to the route URI, so id 7 queries
        // ROUTE_URI/7.
        Cursor cursor = getActivity().getContentResolver().query(
                Uri.parse(IbcProvider.ROUTE_URI + "/" + routeId),
                new String[] {
                        "_id",
                        "showing"
                }, null, null, null);
        cursor.moveToFirst();
        // Kept final so the click handlers below can pass it on.
        final Integer showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        cursor.close();

        View view = inflater.inflate(R.layout.fragment_dialog_init_navigation, container);

        TextView iniNavView = (TextView) view.findViewById(R.id.iniNavView);
        TextView iniNavDescView = (TextView) view.findViewById(R.id.iniNavDescView);
        TextView endNavView = (TextView) view.findViewById(R.id.endNavView);

        // When the route is the one already being navigated, only the end option stays visible;
        // otherwise the layout's own visibilities stand.
        if(routeId == currId) {
            iniNavView.setVisibility(View.GONE);
            iniNavDescView.setVisibility(View.GONE);
            endNavView.setVisibility(View.VISIBLE);
        }

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        iniNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each handler dismisses first, so the dialog is closed before the host reacts.
                NavigationDialogFragment.this.dismiss();
                mCallback.onNavigationIni(routeId, showing, 0);
            }
        });

        iniNavDescView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationDialogFragment.this.dismiss();
                mCallback.onNavigationIni(routeId, showing, 1);
            }
        });

        endNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationDialogFragment.this.dismiss();
                mCallback.onNavigationEnd();
            }
        });

        return view;
    }
}
