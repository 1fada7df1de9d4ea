/*
 * Lists AIS vessels in a ListFragment. An application-scoped DataViewModel publishes the vessel
 * list, and the observer registered in onCreateView sorts it with the current comparator and hands
 * it to the AisAdapter. The options menu swaps that comparator, but refreshList only redraws the
 * adapter, so a new order shows when the observer next sorts an update. The hosting activity must
 * implement ITripActivity and the application ITripApplication, or the casts in onAttach and
 * onCreate fail.
 */
package ibc.mobile.sport.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.adapters.AisAdapter;
import ibc.mobile.sport.comparators.CPADistanceComparator;
import ibc.mobile.sport.comparators.CPATimeComparator;
import ibc.mobile.sport.comparators.CallSignComparator;
import ibc.mobile.sport.comparators.DistanceComparator;
import ibc.mobile.sport.comparators.MssiComparator;
import ibc.mobile.sport.comparators.NameComparator;
import ibc.mobile.sport.viewmodels.DataViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AisFragment extends ListFragment {
	
	public final static int NAME_COL_ID = 0;
	public final static int MMSI_COL_ID = 1;
	public final static int CALLSIGN_COL_ID = 2;
	public final static int MIXED_COL_ID = 3;
	
	/**
	 * Static, so the value is shared by every instance and survives fragment recreation; it starts
	 * at MIXED_COL_ID.
	 */
	public static Integer firstCol = MIXED_COL_ID;
	
	private final static int DISTANCE_SORT_ID = 0;
	private final static int MMSI_SORT_ID = 1;
	private final static int NAME_SORT_ID = 2;
	private final static int CALLSIGN_SORT_ID = 3;
	private final static int TCPA_SORT_ID = 4;
	private final static int CPA_SORT_ID = 5;
	
	/**
	 * Ordering applied to each AIS update; it starts as DistanceComparator in onCreate and is
	 * replaced by the sort menu.
	 */
	private Comparator comparator;
	
	private DataViewModel dataViewModel;
	private AisAdapter aisAdapter;
	
    public static AisFragment newInstance() {
    	
        AisFragment frag = new AisFragment();
        return frag;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
    	
    	System.out.println("FRAGMENT CREATED");

        // Keeps this instance, and with it the chosen comparator, across configuration changes.
        this.setRetainInstance(true);
    	
        ITripApplication application = (ITripApplication)requireActivity().getApplication();
        // Passing the application as the store owner scopes the DataViewModel to the application,
        // so it outlives this fragment and its activity.
        dataViewModel = new ViewModelProvider(application,
                application.getViewModelFactory()).get(DataViewModel.class);
        
        // Placeholder with an empty list; onCreateView replaces it.
        aisAdapter = new AisAdapter(getActivity(), new ArrayList<>());

        comparator = new DistanceComparator();
        setListAdapter(aisAdapter);
    }

    public void refreshList(){
        aisAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ais, container, false);

        // Rebuilt with the current activity so rows never inflate with a destroyed one.
        aisAdapter = new AisAdapter(requireActivity(), new ArrayList<>());
        setListAdapter(aisAdapter);
        
        // Tied to the view lifecycle, so the observer is removed when the view is destroyed and
        // re-added on each onCreateView, and observers never pile up.
        dataViewModel.getAisData().observe(getViewLifecycleOwner(), aisMap -> {
            System.out.println("AISMAP CHANGED...");
            // Sorts the published list in place, so anything else holding that list sees the new
            // order too; the cast below requires the list to be an ArrayList.
            Collections.sort(aisMap, comparator);
            aisAdapter.swapVessels((ArrayList)aisMap);
            aisAdapter.notifyDataSetChanged();
        });
        
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    
    	super.onActivityCreated(savedInstanceState);
        
        // Without this, onCreateOptionsMenu is not called and the sort menu never appears.
        setHasOptionsMenu(true);
    }
    
 	@Override
 	public void onAttach(Activity activity) {
    	
     	super.onAttach(activity);
     	
     	((ITripActivity)getActivity()).hideAisWindows();
 	}
  	
 	@Override
	public void onDetach() {
 		
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, 
			MenuInflater inflater) {
		
		inflater.inflate(R.menu.ais, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		// Each sort item checks itself, installs its comparator and returns true to consume the
		// click. Because refreshList only redraws, rows keep their current order until the next
		// data update is sorted. Unknown ids go to the superclass.
		switch(item.getItemId()) {
		
		case R.id.menu_sort_call:
			item.setChecked(true);
			comparator = new CallSignComparator();
			refreshList();
			return true;
		case R.id.menu_sort_cpa:
			item.setChecked(true);
			comparator = new CPADistanceComparator();
			refreshList();
			return true;
		case R.id.menu_sort_distance:
			item.setChecked(true);
			comparator = new DistanceComparator();
			refreshList();
			return true;
		case R.id.menu_sort_mmsi:
			item.setChecked(true);
			comparator = new MssiComparator();
			refreshList();
			return true;
		case R.id.menu_sort_name:
			item.setChecked(true);
			comparator = new NameComparator();
			refreshList();
			return true;
		case R.id.menu_sort_tcpa:
			item.setChecked(true);
			comparator = new CPATimeComparator();
			refreshList();
			return true;
		default:
			return super.onOptionsItemSelected(item);
			
		}
	}
    
}
