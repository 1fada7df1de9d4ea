/*
 * Fills one list row per RoutingPoint with its name, distance, bearing, time en route and arrival
 * time, and turns taps on a row's snap image, favourite box and star into calls on the hosting
 * activity. The constructor takes the Context as the listener, so that Context must implement
 * ITripActivity or construction fails on the cast. Views are reused through a ViewHolder kept in
 * each row's tag, and getView rebinds every field and listener on each call. The adapter never
 * changes a point's flags itself; it reports the requested new state and leaves updating the data
 * to the listener.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.R;
import ibc.mobile.sport.routing.RoutingPoint;
import ibc.mobile.sport.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class RoutingListAdapter extends ArrayAdapter<RoutingPoint> {
	/**
	 * Caches a row's child views once per inflated row, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHolder {
        TextView nameView;
        TextView distView;
        TextView brgView;
        TextView eteView;
        TextView etaView;
        TextView distLabel;
        TextView brgLabel;
        TextView etaLabel;
        TextView eteLabel;
        ImageView snapView;
        CheckBox favCheckBox;
        ImageView highlightView;

        ViewHolder(View v)
        {
            nameView = (TextView) v.findViewById(R.id.nameView);
            distView = (TextView) v.findViewById(R.id.distView);
            brgView = (TextView) v.findViewById(R.id.brgView);
            eteView = (TextView) v.findViewById(R.id.eteView);
            etaView = (TextView) v.findViewById(R.id.etaView);
            distLabel = (TextView) v.findViewById(R.id.distLabel);
            brgLabel = (TextView) v.findViewById(R.id.brgLabel);
            etaLabel = (TextView) v.findViewById(R.id.etaLabel);
            eteLabel = (TextView) v.findViewById(R.id.eteLabel);
            snapView = (ImageView)  v.findViewById(R.id.snapView);
            favCheckBox = (CheckBox) v.findViewById(R.id.favCheckBox);
            highlightView = (ImageView) v.findViewById(R.id.highlightView);
        }
    }

    private Context context;
    private int layoutId;
    private SharedPreferences preferences;

    public interface OnRoutingListListener
    {
        void onRoutingListSnapClick(int index);
        void onRoutingListFavCheck(int index, boolean fav);
        void onRoutingListHighlightClick(int index, boolean hightlight);
    }
    public OnRoutingListListener routingListCallback;

	public RoutingListAdapter(Context ctx, int layoutId, List<RoutingPoint> items) {
		super(ctx, layoutId, items);
		context = ctx;
		this.layoutId = layoutId;
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The assignment compiles only because ITripActivity is an OnRoutingListListener; passing
        // any other kind of Context throws ClassCastException here.
        routingListCallback = (ITripActivity) ctx;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder vh = null;
        // A null convertView means there is nothing to reuse, so a fresh row is inflated and its
        // holder is stored in the tag; otherwise the holder stored there earlier is read back.
        if (v == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = mInflater.inflate(layoutId, null);
            vh = new ViewHolder(v);
            v.setTag(vh);
        }else{
            vh = (ViewHolder) v.getTag();
        }

        final RoutingPoint rPoint = getItem(position);

        vh.favCheckBox.setChecked(rPoint.isFavourite());

        if (rPoint.isHighlighted()) {
        	vh.highlightView.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_star_big_on));
        }else{
        	vh.highlightView.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_star_big_off));
        }

        vh.nameView.setText(rPoint.name);

        // Read on every bind, so a changed measure unit setting shows up the next time the row is
        // drawn.
        String measureUnit = preferences.getString("measureUnit", getContext().getString(R.string.pref_measure_unit_default));
        vh.distView.setText(FormatUtils.formatDistance(rPoint.farDistance, measureUnit));
        vh.brgView.setText(FormatUtils.formatBearing(rPoint.prevcourse));

        Object[] clockArgs01 = new Object[1];
        Object[] clockArgs02 = new Object[1];
        Object[] clockArgs03 = new Object[1];

        // ete is split as hours with a fraction: the whole part fills the first field, the
        // fraction times 60 gives minutes, and what is left of that times 60 gives seconds, each
        // truncated. Example: ete 1.75 gives 1, then 0.75 * 60 = 45 minutes, then 0 seconds, shown
        // as 01:45:00.
        long totalSeconds = (long)(rPoint.ete);
        double fracHMin = ((rPoint.ete - totalSeconds) * 60);
        long totalMinutes = (long) fracHMin;
        double fracHSec = ((fracHMin - totalMinutes) * 60);
        long totalHSeconds = (long) fracHSec;

        vh.eteView.setText(new StringBuilder()
                .append(String.format("%02d", clockArgs01[0] = (int) totalSeconds)) //totalHours
                .append(":").append(String.format("%02d", clockArgs02[0] = (int)totalMinutes)) //totalMinutes
                .append(":").append(String.format("%02d", clockArgs03[0] = (int)totalHSeconds)).toString()); //totalHSeconds
        vh.etaView.setText(new SimpleDateFormat("HH:mm").format(rPoint.eta) + "h");

        // Listeners are replaced on every bind because rows are recycled, and each click reports
        // rPoint.index rather than the list position.
        vh.snapView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                routingListCallback.onRoutingListSnapClick(rPoint.index);
			}
		});

        vh.favCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Sends the inverse of the stored flag as the requested state. The checkbox
				// toggles itself on screen, but the next bind resets it from isFavourite, so the
				// change only lasts if the listener updates the point.
				routingListCallback.onRoutingListFavCheck(rPoint.index, !rPoint.isFavourite());
			}
		});

        vh.highlightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				routingListCallback.onRoutingListHighlightClick(rPoint.index, !rPoint.isHighlighted());
			}
		});

		return v;
	}

}
