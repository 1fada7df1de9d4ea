/*
 * Shows routing data from a shared DataViewModel in a list and lets the user toggle a
 * favourites-only filter that lives in the bound LocationService. The service is bound in
 * onCreateView and unbound in onDestroyView. Until onServiceConnected sets mBound, the menu toggle
 * does nothing and the checkbox is not synced. Each routingData emission replaces the adapter
 * contents and hides the progress bar, which the toggle shows again.
 */
package ibc.mobile.sport.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.RoutingListAdapter;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.viewmodels.DataViewModel;

import java.util.ArrayList;

public class RoutingListFragment extends ListFragment {

    private RoutingListAdapter routingAdapter;
    private ProgressBar progressBar;
    /**
     * Last menu passed to create/prepare. updateFavMenu sets its checkbox and skips while it is
     * still null.
     */
    private Menu mainMenu;
    private DataViewModel dataViewModel;
    private Button routeListButton;
    private LinearLayout noRoutingLayout;
    private LocationService mService;
    /**
     * True only between onServiceConnected and disconnect or unbind; guards every use of mService.
     */
    private boolean mBound = false;

    public static RoutingListFragment newInstance() {

        RoutingListFragment frag = new RoutingListFragment();

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ITripApplication application = (ITripApplication) requireActivity().getApplication();
        dataViewModel = new ViewModelProvider(application, ((ITripApplication) application).getViewModelFactory()).get(DataViewModel.class);

        // Created in onCreate with an empty list, so it survives view recreation; the routingData
        // observer fills it.
        routingAdapter = new RoutingListAdapter(getActivity(), R.layout.fragment_routing_list_item, new ArrayList<>());
        setListAdapter(routingAdapter);

    }

    public void refreshList() {
        routingAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_routing_list, container, false);

        noRoutingLayout = rootView.findViewById(R.id.noRoutingLayout);

        getActivity().bindService(new Intent(getActivity(), LocationService.class), mConnection, Context.BIND_AUTO_CREATE);

        routeListButton = rootView.findViewById(R.id.routeListButton);

        routeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITripActivity) getActivity()).onRouteListButtonClick();
            }
        });

        progressBar = rootView.findViewById(R.id.loadProgressBar);

        // Each emission clears the adapter and adds the new data.
        dataViewModel.getRoutingData().observe(getViewLifecycleOwner(), data -> {
            routingAdapter.clear();
            routingAdapter.addAll(data);
            routingAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        });

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_routinglist, menu);
        mainMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mainMenu = menu;
        updateFavMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_only_fav:
                if (mBound) {
                    // Flips the service's flag. The progress bar stays visible until the
                    // routingData observer runs again, since refreshList only redraws the current
                    // rows.
                    mService.setOnlyFav(!mService.isOnlyFav());
                    updateFavMenu();
                    progressBar.setVisibility(View.VISIBLE);
                    refreshList();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // The no-routing panel is shown when the service is not routing; nothing in this
            // fragment hides it again.
            if (!mService.isRouting()) {
                noRoutingLayout.setVisibility(View.VISIBLE);
            }

            // Syncs the checkbox once the service is available, since onPrepareOptionsMenu may
            // have run before binding finished.
            updateFavMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    private void updateFavMenu() {

        if (mBound) {
            // Posts the checkbox update to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mainMenu != null) {
                        mainMenu.findItem(R.id.action_only_fav).setChecked(mService.isOnlyFav());
                    }
                }
            });
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ITripActivity) getActivity()).hideAisWindows();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Matches the bindService() call in onCreateView().
        requireActivity().unbindService(mConnection);
        // Cleared here so menu toggles after unbinding no longer reach the service.
        mBound = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
