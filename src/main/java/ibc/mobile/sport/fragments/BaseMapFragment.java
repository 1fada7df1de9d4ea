/*
 * Hosts two tabs, map layers and base layers, and on creation reconciles the map and tile-map
 * tables with the system DownloadManager. Each table row with a nonzero download_id is looked up
 * by that id. Rows the download service has no record of are deleted, and rows whose download
 * finished at the stored size get download_id 0, which drops them from later checks. The fragment
 * is retained across configuration changes, so onCreate, and with it the check, runs once per
 * instance while the tab host is rebuilt with each view. The activity must implement
 * ITripActivity.
 */
package ibc.mobile.sport.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;

public class BaseMapFragment extends Fragment {

	/**
	 * Holds the current view's tab host; cleared in onDestroyView.
	 */
	private FragmentTabHost tabHost;
	
	private Menu mainMenu;

    public static BaseMapFragment newInstance() {
        
    	BaseMapFragment frag = new BaseMapFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

        // Runs in onCreate, after attachment, because the check needs getActivity() for the
        // content resolver and the download service.
        checkDbMapsConsistency();
        
        this.setRetainInstance(true);
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_base_map, container, false);

        Resources res = getActivity().getResources();
        
        // Set pages to display
        tabHost = (FragmentTabHost)rootView.findViewById(R.id.tabhost);
        // The child fragment manager keeps the tab fragments owned by this fragment; tab content
        // goes into the R.id.tabcontent container.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabcontent);
        // Both tabs receive this fragment's own arguments, which may be null.
        tabHost.addTab(tabHost.newTabSpec("fragment_map_layers_tag").setIndicator(
        		getActivity().getResources().getString(R.string.title_map_layers), 
        		res.getDrawable(R.drawable.itrip_layers_w)),
                MapLayersFragment.class, getArguments());
        tabHost.addTab(tabHost.newTabSpec("fragment_base_layers_tag").setIndicator(
        		getActivity().getResources().getString(R.string.title_base_layers), 
        		res.getDrawable(R.drawable.itrip_layers_w)),
                BaseLayersFragment.class, getArguments());
        
        return tabHost;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
    	super.onActivityCreated(savedInstanceState);
        
    	// Needed so the menu_mapfiles menu is inflated.
    	setHasOptionsMenu(true);
   }

	@Override
	public void onCreateOptionsMenu(Menu menu, 
			MenuInflater inflater) {
		
		inflater.inflate(R.menu.menu_mapfiles,	menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		// No item is handled here; every selection goes to the superclass.
		switch(item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
			
		}
		
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		// The retained instance outlives its view, so dropping the reference keeps the destroyed
		// hierarchy from being held.
		this.tabHost = null;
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

	/**
	 * Public and reliant on getActivity(), so it must only be called while the fragment is
	 * attached.
	 */
	public void checkDbMapsConsistency() {
        
        // Check maps database consistency against the system download manager
        DownloadManager mgr=(DownloadManager)getActivity().getSystemService(Activity.DOWNLOAD_SERVICE);
        // One query object is reused; setFilterById replaces the id filter for each row.
        DownloadManager.Query q = new DownloadManager.Query();
        Cursor mapDownCursor;
        int dbDownId,dbDownSize,sysDownStatus,sysDownBytes,sysDownPartial;
        String dbDownName;
        
        // Only rows still tied to a download, with a download_id other than 0, are checked; a row
        // already marked complete is skipped.
        mapDownCursor = getActivity().getContentResolver().query(IbcProvider.MAP_URI, 
        		new String[]{"_id", "name", "size", "download_id", "showing"},
        		"download_id <> ?", new String[]{"0"}, null);
        
        if(mapDownCursor != null) {
            
        	// On an empty cursor isAfterLast is true right away, so the loop body never runs.
        	mapDownCursor.moveToFirst();
            while(mapDownCursor.isAfterLast() == false)
            {
            	dbDownId = mapDownCursor.getInt(mapDownCursor.getColumnIndexOrThrow("download_id"));
            	dbDownName = mapDownCursor.getString(mapDownCursor.getColumnIndexOrThrow("name"));
            	dbDownSize = mapDownCursor.getInt(mapDownCursor.getColumnIndexOrThrow("size"));
            	
            	q.setFilterById(dbDownId);
            	
            	Cursor downCursor = mgr.query(q);
            	
            	if(downCursor != null) {
            		
            		// With no record for this id in the download service, nothing will complete
            		// the row, so it is deleted.
            		if(downCursor.getCount() == 0){
                	
            			getActivity().getContentResolver().delete(IbcProvider.MAP_URI, "download_id = ?",
                			new String[]{Integer.toString(dbDownId)});
            		}
            		else {
            			
                		downCursor.moveToFirst();
                        
                		sysDownStatus = downCursor.getInt(
                				downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        sysDownBytes = downCursor.getInt(
                				downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        sysDownPartial = downCursor.getInt(
                				downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            
                        // Marked complete only if the download succeeded and both the total and
                        // downloaded byte counts equal the stored size. With size 1048576, a
                        // successful download reporting 1048576 for both gets download_id 0. One
                        // reporting 524288 downloaded, or still running, or failed, leaves the row
                        // as it is for the next check.
                        if((sysDownStatus == DownloadManager.STATUS_SUCCESSFUL)
                        			&& (sysDownBytes == dbDownSize) 
                        			&& (sysDownPartial == dbDownSize)){
                            
                			ContentValues values = new ContentValues();
                			values.put("download_id", 0);
                			
                			getActivity().getContentResolver().update(IbcProvider.MAP_URI, 
                				values, 
                				"download_id = ?",
                				new String[]{Integer.toString(dbDownId)});
                        }
                	}
            		
            		// Closed in both branches above; the null branch below has nothing to close.
            		downCursor.close();
            	}
            	else{
            		
            		// A null result from the download query is treated like a missing record and
            		// deletes the row.
            		getActivity().getContentResolver().delete(IbcProvider.MAP_URI, "download_id = ?",
                    		new String[]{Integer.toString(dbDownId)});
            	}
            	
            	mapDownCursor.moveToNext();
            }
            mapDownCursor.close();
        }
        
        // Same reconciliation for the tile-map table, using its own URI for the delete and update.
        mapDownCursor = getActivity().getContentResolver().query(IbcProvider.TILEMAP_URI, 
        		new String[]{"_id", "name", 
        				"download_id", "showing", "size"},
        				"download_id <> ?", new String[]{"0"}, null);
        
        if(mapDownCursor != null) {
            
        	mapDownCursor.moveToFirst();
            while(mapDownCursor.isAfterLast() == false)
            {
            	dbDownId = mapDownCursor.getInt(mapDownCursor.getColumnIndexOrThrow("download_id"));
            	dbDownName = mapDownCursor.getString(mapDownCursor.getColumnIndexOrThrow("name"));
            	dbDownSize = mapDownCursor.getInt(mapDownCursor.getColumnIndexOrThrow("size"));
            	
            	q.setFilterById(dbDownId);
            	
            	Cursor downCursor = mgr.query(q);
            	
            	if(downCursor != null) {
            		
            		if(downCursor.getCount() == 0){
                	
            			getActivity().getContentResolver().delete(IbcProvider.TILEMAP_URI, "download_id = ?",
                			new String[]{Integer.toString(dbDownId)});
            		}
            		else {
            			
                		downCursor.moveToFirst();
                        
                		sysDownStatus = downCursor.getInt(
                				downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        sysDownBytes = downCursor.getInt(
                				downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        sysDownPartial = downCursor.getInt(
                				downCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            
                        if((sysDownStatus == DownloadManager.STATUS_SUCCESSFUL)
                        			&& (sysDownBytes == dbDownSize) 
                        			&& (sysDownPartial == dbDownSize)){
                            
                			ContentValues values = new ContentValues();
                			values.put("download_id", 0);
                			
                			getActivity().getContentResolver().update(IbcProvider.TILEMAP_URI, 
                				values, 
                				"download_id = ?",
                				new String[]{Integer.toString(dbDownId)});
                        }
                	}
            		
            		downCursor.close();
            	}
            	else {
            		
            		getActivity().getContentResolver().delete(IbcProvider.TILEMAP_URI, "download_id = ?",
                    		new String[]{Integer.toString(dbDownId)});
            	}
            	mapDownCursor.moveToNext();
            }
            mapDownCursor.close();
        }
        
    }
	
}
