/*
 * Feeds RouteItem entries to a dropdown, treating the first entry as a bold, unselectable heading
 * and showing set name, start point and end point for the rest. Entries named "Resultados" or "Sin
 * resultados..." are also disabled, so they act as labels. getItem and getCount read the list
 * given to the constructor directly, so changes made to that list are seen here without copying
 * it.
 */
package ibc.mobile.sport.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.pojo.RouteItem;

import java.util.List;

public class SelectedRoutesAdapter extends ArrayAdapter<RouteItem> {
	public interface OnSelectedRouteListener
	{
		void onSelectedRouteClick(RouteItem route);
	}
	private List<RouteItem> items;
	private Context context;
	private int resourceId;

	public SelectedRoutesAdapter(Context ctx, int textViewResourceId, List<RouteItem> objects) 
	{
		super(ctx, textViewResourceId, objects);
		items = objects;
		context = ctx;
		resourceId = textViewResourceId;
	}
	@Override
	public RouteItem getItem(int position) {
		
		return items.get(position);
	}
	@Override
	public int getCount() {
		
		return items.size();
	}
	@Override
	public long getItemId(int position) {
		
		return position;
	}
	@Override
    public boolean isEnabled(int position) 
	{
		// Position 0 is always disabled. For later rows, any exception while reading the item,
		// such as an out-of-range index or a null name, disables the row instead of crashing.
		if (position > 0){
			try{
				RouteItem route = getItem(position);
				return !(route.getName().equals("Resultados") || route.getName().equals("Sin resultados..."));
			}catch(Exception ex){
				ex.printStackTrace();
				return false;
			}
		}else{
			return false;
		}
    }	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		View layout = convertView;
		try{
		
			if (layout == null)
			{
				// The row layout is always route_row rather than the resource passed to the
				// constructor, and this cast only works when the Context is an Activity.
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				layout = inflater.inflate(R.layout.route_row, parent, false);	
			}	

			RouteItem rItem = getItem(position);
			TextView nameView = (TextView) layout.findViewById(R.id.nameView);
			TextView setView = (TextView) layout.findViewById(R.id.setView);
			TextView initPointView = (TextView) layout.findViewById(R.id.iniPointView);
			TextView endPointView = (TextView) layout.findViewById(R.id.endPointView);
			TextView lengthView = (TextView) layout.findViewById(R.id.lengthView);
			ImageView navView = (ImageView) layout.findViewById(R.id.navView);
			ImageView eyeView = (ImageView) layout.findViewById(R.id.eyeView);
			ImageView dirView = (ImageView) layout.findViewById(R.id.directionView);
			ImageView iconView = (ImageView) layout.findViewById(R.id.iconView);

			// Length, navigation and eye views are always hidden in this list. The other details
			// are set to shown or hidden in both branches below because a recycled row may still
			// carry the state of the other kind of row.
			lengthView.setVisibility(View.GONE);
			navView.setVisibility(View.GONE);
			eyeView.setVisibility(View.GONE);

			nameView.setText(rItem.getName());
			if (position == 0){
				nameView.setTypeface(null, Typeface.BOLD);
				iconView.setVisibility(View.GONE);
				setView.setVisibility(View.GONE);
				initPointView.setVisibility(View.GONE);
				endPointView.setVisibility(View.GONE);
				dirView.setVisibility(View.GONE);
			}else{
				nameView.setTypeface(null, Typeface.NORMAL);
				iconView.setVisibility(View.VISIBLE);
				setView.setVisibility(View.VISIBLE);
				initPointView.setVisibility(View.VISIBLE);
				endPointView.setVisibility(View.VISIBLE);
				dirView.setVisibility(View.VISIBLE);

				setView.setText(rItem.getSetName());
				initPointView.setText(rItem.getIniPoint());
				endPointView.setText(rItem.getEndPoint());
			}

		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return layout;
	}
}
