/*
 * Fills a spinner with trip points of interest from the caller's list, which is both handed to
 * ArrayAdapter and read directly by getItem and getCount. The drop-down rows use a custom layout
 * showing name and seamark, with the first row in bold. isEnabled makes the first row and rows
 * named "Resultados" or "Sin resultados..." non-selectable, so they act as headings or
 * placeholders rather than choices.
 */
package ibc.mobile.sport.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ibc.mobile.sport.R;
import ibc.mobile.sport.pojo.ITripPoi;

import java.util.List;

public class ITripPoiAdapter extends ArrayAdapter<ITripPoi> {

    private List<ITripPoi> pois;
    private Context context;

    private OnITripPoiListener mCallback;
    private int resourceId;

    public interface OnITripPoiListener {
        void onITripPoiClick(ITripPoi poi);
    }

    public ITripPoiAdapter(Context context, OnITripPoiListener iTripPoiListener, int resourceId, List<ITripPoi> pois) {
        super(context, resourceId, pois);
        this.pois = pois;
        this.context = context;
        this.mCallback = iTripPoiListener;
        this.resourceId = resourceId;
    }

    @Override
    public ITripPoi getItem(int id) {
        return pois.get(id);
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Position 0 is never selectable. Other rows are disabled only when their name matches one of
     * the two placeholder texts. If the lookup throws, for example on a null name, the exception
     * is logged and the row falls through to false.
     */
    @Override
    public boolean isEnabled(int position) {
        if (position > 0) {
            try {
                ITripPoi poi = getItem(position);
                if (poi.getName().equals("Resultados") || poi.getName().equals("Sin resultados...")) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return false;

    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View row = convertView;

        try {
            if (row == null) {
                // The cast needs the adapter's context to be an Activity. If it is not, the
                // exception is caught and the method returns the null row.
                Activity activity = (Activity) context;
                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(R.layout.spinner_poi_row, parent, false);
            }

            ITripPoi poi = getItem(position);

            TextView nameView = (TextView) row.findViewById(R.id.nameView);
            TextView seamarkView = (TextView) row.findViewById(R.id.seamarkView);

            nameView.setText(poi.getName());
            seamarkView.setText(poi.getSeamark());
            // The typeface is set in both branches because a recycled row that once showed
            // position 0 would otherwise stay bold.
            if (position == 0) {
                nameView.setTypeface(null, Typeface.BOLD);
            } else {
                nameView.setTypeface(null, Typeface.NORMAL);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }


}
