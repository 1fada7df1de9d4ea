/*
 * Backs the vessel list of the trip activity: each row shows one AIS vessel's identity, distance,
 * bearing, course, speed and draught, formatted in the unit chosen in the default preferences. The
 * hosting context must be an ITripActivity. That activity receives star and snap taps through
 * OnAisRowListener and supplies the map of open ship windows keyed by MMSI; a row's star shows the
 * active icon when that map holds its vessel. The visible identity column comes from the static
 * AisFragment.firstCol, which is read again on each bind.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ibc.mobile.sport.ITripActivity;
import ibc.mobile.sport.R;
import ibc.mobile.sport.fragments.AisFragment;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.utils.AndroidPreferences;
import ibc.mobile.sport.utils.FormatUtils;
import ibc.mobile.sport.utils.PreferencesFacade;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adaptador para llenar ListView de Ships(ITripActivity)
 */

public class AisAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<AisVesselModel> vessels;
    private SharedPreferences preferences;
    private PreferencesFacade dayNightPrefs;
    /**
     * Open popup windows keyed by MMSI, owned by the activity and shared with it; rows lock on
     * this map while reading it.
     */
    private Map<Integer, PopupWindow> shipWindows;
    public OnAisRowListener aisCallback;

    /**
     * Implemented by the hosting activity; both methods receive the MMSI of the tapped row, which
     * may be null.
     */
    public interface OnAisRowListener {

        void onAisRowStarClick(Integer MMSI);
        void onAisRowSnapClick(Integer MMSI);
    }

    public AisAdapter(Context cxt, ArrayList<AisVesselModel> items) {

        context = cxt;
        vessels = items;
        // This cast makes an ITripActivity context a precondition: any other Context throws
        // ClassCastException at construction.
        aisCallback = (ITripActivity) context;
        shipWindows = ((ITripActivity) context).getShipWindows();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A separate preference file opened in private mode, kept apart from the default
        // preferences used for units.
        dayNightPrefs = new AndroidPreferences( context.getSharedPreferences("dayNightSetting", Context.MODE_PRIVATE) );
    }

    /*
     Reemplaza la lista de barcos sin recrear el adaptador
    */
    public void swapVessels(ArrayList<AisVesselModel> items) {

        // The current list object is emptied in place, and any other holder of it sees it empty;
        // only then does the adapter point at items. The window map reference is also taken again
        // from the activity.
        vessels.clear();
        vessels = null;
        vessels = items;
        shipWindows = ((ITripActivity) context).getShipWindows();
    }

    @Override
    public int getCount() {

        return vessels.size();
    }

    @Override
    public Object getItem(int position) {

        return vessels.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Ids are row positions, so they change when the list is swapped or reordered.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        ViewHolder vh;
        if (v == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so layout parameters on the row's root element
            // are not applied.
            v = inflater.inflate(R.layout.fragment_ais_item_big, null);
            vh = new ViewHolder(v);
            v.setTag(vh); //Evita buscar los Ids del row

        } else {

            vh = (ViewHolder) v.getTag();
        }

        try {

            final AisVesselModel vessel = (AisVesselModel) getItem(position);

            // firstCol picks the single visible identity column: 1 shows the MMSI, 2 the call
            // sign, 3 the mixed view, and any other value the vessel name.
            if(AisFragment.firstCol.equals(1)) { //MMSI
                vh.mmsiView.setVisibility(View.VISIBLE);
                vh.callView.setVisibility(View.GONE);
                vh.mixedView.setVisibility(View.GONE);
                vh.vesselView.setVisibility(View.GONE);
            } else if(AisFragment.firstCol.equals(2)) { //Call Sign
                vh.mmsiView.setVisibility(View.GONE);
                vh.callView.setVisibility(View.VISIBLE);
                vh.mixedView.setVisibility(View.GONE);
                vh.vesselView.setVisibility(View.GONE);
            } else if(AisFragment.firstCol.equals(3)) { //Mixed
                vh.mmsiView.setVisibility(View.GONE);
                vh.callView.setVisibility(View.GONE);
                vh.mixedView.setVisibility(View.VISIBLE);
                vh.vesselView.setVisibility(View.GONE);
            } else {
                vh.mmsiView.setVisibility(View.GONE);
                vh.callView.setVisibility(View.GONE);
                vh.mixedView.setVisibility(View.GONE);
                vh.vesselView.setVisibility(View.VISIBLE);
            }
            vh.mmsiView.setText (vessel.mmsi != null ? vessel.mmsi.toString() : "");
            // The mixed view shows the trimmed name when it has non-blank text, otherwise the
            // MMSI, otherwise nothing; for example, a name of three spaces with MMSI 224000000
            // shows 224000000.
            vh.mixedView.setText(vessel.vessel_name != null && !vessel.vessel_name.trim().isEmpty() ? vessel.vessel_name.trim().toString() : vessel.mmsi != null ? vessel.mmsi.toString() : "");
            vh.vesselView.setText(vessel.vessel_name != null ? vessel.vessel_name : "");
            vh.callView.setText  (vessel.call_sign   != null ? vessel.call_sign : "");

            // The unit is read for every row, so a change in preferences shows on the next redraw
            // without rebuilding the adapter.
            String measureUnit = preferences.getString("measureUnit", context.getString(R.string.pref_measure_unit_default));
            vh.distView.setText(FormatUtils.formatDistance(vessel.distanceTo, measureUnit));

            vh.couView.setText  (FormatUtils.formatBearing(vessel.bearingTo));
            vh.rumboView.setText(FormatUtils.formatBearing(vessel.course));

            vh.velView.setText(FormatUtils.formatSpeed(vessel.speed, measureUnit));
            vh.draughtView.setText  (vessel.draught != null ? vessel.draught.toString() : "");

            // Listeners are set again on each bind, because a recycled view would otherwise keep
            // the callbacks of the vessel it showed before.
            vh.starView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aisCallback.onAisRowStarClick(vessel.mmsi);
                }
            });
            vh.snapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aisCallback.onAisRowSnapClick(vessel.mmsi);
                }
            });
            // Marca la estrella si el barco tiene una ventana abierta
            synchronized(shipWindows) {
                if (shipWindows != null && vessel.mmsi != null) {
                    if (shipWindows.get(vessel.mmsi) != null) {
                        vh.starView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
                    } else {
                        vh.starView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));
                    }
                }
            }

        } catch (Exception e) {

            // Any failure while filling a row is printed and swallowed, and the row is returned
            // with whatever had been set before the failure.
            e.printStackTrace();
        }

        return v;
    }

    /**
     * Created once per inflated row and stored as its tag; each field maps to the view with the
     * matching id in fragment_ais_item_big.
     */
    private class ViewHolder {

        TextView mmsiView;
        TextView vesselView;
        TextView callView;
        TextView mixedView;

        TextView distLabel;
        TextView distView;
        TextView couLabel;
        TextView couView;
        TextView rumboLabel;
        TextView rumboView;
        TextView velLabel;
        TextView velView;
        TextView cpaView;
        TextView tcpaView;
        TextView draughtView;

        ImageView starView;
        ImageView snapView;

        ViewHolder(View v) {

            vesselView  =  (TextView)v.findViewById(R.id.vesselView );
            callView    =  (TextView)v.findViewById(R.id.callView   );
            mmsiView    =  (TextView)v.findViewById(R.id.mmsiView   );
            mixedView   =  (TextView)v.findViewById(R.id.mixedView  );
            distLabel   =  (TextView)v.findViewById(R.id.distLabel  );
            distView    =  (TextView)v.findViewById(R.id.distView   );
            couLabel    =  (TextView)v.findViewById(R.id.couLabel   );
            couView     =  (TextView)v.findViewById(R.id.couView    );
            rumboLabel  =  (TextView)v.findViewById(R.id.rumboLabel );
            rumboView   =  (TextView)v.findViewById(R.id.rumboView  );
            velLabel    =  (TextView)v.findViewById(R.id.velLabel   );
            velView     =  (TextView)v.findViewById(R.id.velView    );
            cpaView     =  (TextView)v.findViewById(R.id.cpaView    );
            tcpaView    =  (TextView)v.findViewById(R.id.tcpaView   );
            draughtView =  (TextView)v.findViewById(R.id.draughtView);
            starView    =  (ImageView)v.findViewById(R.id.starView  );
            snapView    =  (ImageView)v.findViewById(R.id.snapView  );
        }
    }
}
