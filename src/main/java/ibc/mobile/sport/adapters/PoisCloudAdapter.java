/*
 * Lists CloudPoi entries from poiList in a RecyclerView. Each row shows an icon, name, owner
 * email, a reformatted timestamp, coordinates with hemisphere letters and a checkbox. Binding is
 * delegated to ViewHolder.onBind. Selection is kept in checkedIds as adapter positions, not POI
 * ids, and getCheckedPois maps those positions back through poiList. clear() empties the selection
 * and the list together so stale positions do not survive. Entries whose getInstalled() is true
 * are drawn faded and cannot be selected. Row taps go to OnItemClickListener with the row
 * position.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.pojo.CloudPoi;
import ibc.mobile.sport.utils.IconType;
import ibc.mobile.sport.utils.LatLonFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PoisCloudAdapter extends RecyclerView.Adapter<PoisCloudAdapter.ViewHolder> {
    private List<CloudPoi> poiList;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Holds positions into poiList, so it is only meaningful while the list keeps the same entries
     * in the same order.
     */
    private Set<Integer> checkedIds = new HashSet<>();
    private SharedPreferences preferences;
    /**
     * Returns the list the adapter binds from, not a copy, so changes made through it change the
     * rows shown.
     */
    public List<CloudPoi>getPoiList(){
        return this.poiList;
    }
    /**
     * poiList is kept by reference, so clear() and addAll() modify the caller's list.
     */
    public PoisCloudAdapter(Context context, List<CloudPoi> poiList, OnItemClickListener listener) {
        this.poiList = poiList;
        this.context = context;
        this.listener = listener;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poi_cloud_row, parent, false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.onBind(position);
    }
    @Override
    public int getItemCount() {
        return poiList.size();
    }
    /**
     * Neither this nor addAll notifies the RecyclerView. The caller has to trigger the refresh
     * after changing the data.
     */
    public void clear() {
        this.clearCheckedPois();
        poiList.clear();
    }
    public void addAll(List<CloudPoi> pois) {
        poiList.addAll(pois);
    }
    private void clearCheckedPois() {
        checkedIds.clear();
        checkedIds = new HashSet<>();
    }
    /**
     * Order follows HashSet iteration, not row order. Checking rows 3 and then 1 yields the
     * entries at 1 and 3 in whatever order the set gives.
     */
    public List<CloudPoi>getCheckedPois(){
        List<CloudPoi>checkedPois = new ArrayList<>();
        for(Integer position : checkedIds)
            checkedPois.add(this.poiList.get(position));
        return checkedPois;
    }
    public class ViewHolder extends BaseViewHolder  {
        TextView nameView;
        TextView ownerView;
        TextView stampView;
        TextView locationView;
        ImageView poiIconView;
        CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.nameView);
            this.ownerView = (TextView) itemView.findViewById(R.id.ownerView);
            this.stampView = (TextView) itemView.findViewById(R.id.stampView);
            this.locationView = (TextView) itemView.findViewById(R.id.locationView);
            this.poiIconView = (ImageView)itemView.findViewById(R.id.iconView);
            this.checkBox = (CheckBox)itemView.findViewById(R.id.checkBox);
        }
        @Override
        protected void clear() {
            this.nameView.setText("");
            this.ownerView.setText("");
            this.stampView.setText("");
            this.locationView.setText("");
        }
        @Override
        public void onBind(int position) {
            super.onBind(position);
            CloudPoi cloudPoi = poiList.get(position);
            // Holders are reused, so both branches set every property. Otherwise an installed
            // row's disabled state would leak into a later, non-installed row.
            if (cloudPoi.getInstalled()) {
                itemView.setEnabled(false);
                itemView.setAlpha(0.4f);
                itemView.setClickable(false);
                // Returning true consumes every touch on the row view itself, so its click
                // listener does not react.
                itemView.setOnTouchListener((view, event) -> {
                    return true;
                });
            }
            else{
                itemView.setEnabled(true);
                itemView.setAlpha(1.0f);
                itemView.setClickable(true);
                itemView.setOnTouchListener(null);
            }
            this.poiIconView.setImageResource(IconType.fromName(cloudPoi.getIcon()));
            this.nameView.setText(cloudPoi.getName());
            this.ownerView.setText(cloudPoi.getEmail());
            // Turns a stamp such as "yyyy-MM-dd HH:mm:ss" into "dd/MM/yyyy HH:mm", dropping the
            // seconds. If parsing fails, the error is only logged and stampView is not set here.
            try {
                Date parsedStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(cloudPoi.getStamp());
                stampView.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(parsedStamp));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Coordinates arrive as strings. parseDouble throws on null or non-numeric text, and
            // nothing here catches it.
            double latitude = Double.parseDouble(cloudPoi.getLatitude());
            double longitude = Double.parseDouble(cloudPoi.getLongitude());
            // The hemisphere letter comes from the sign, with zero counting as N and E. Latitude
            // -12.5 and longitude 3.0 give toGM(-12.5)+"S"+" "+toGM(3.0)+"E".
            String locationStr =
                    LatLonFormat.toGM(latitude)+(latitude < 0.?"S":"N")+" "+LatLonFormat.toGM(longitude)+(longitude < 0.?"W":"E");
            locationView.setText(locationStr);
            // Checkbox
            this.checkBox.setOnCheckedChangeListener(null);
            this.checkBox.setChecked(checkedIds.contains(position));
            // The lambda keeps the position from this bind, and checkedIds.remove(position)
            // removes that Integer value, not an index.
            this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    checkedIds.add(position);
                } else {
                    checkedIds.remove(position);
                }
            });
            // Installed rows get a disabled checkbox, so only rows that are not installed can be
            // selected.
            this.checkBox.setEnabled(!cloudPoi.getInstalled());
            // Click
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            });
        }
        @Override
        public String toString(){
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
