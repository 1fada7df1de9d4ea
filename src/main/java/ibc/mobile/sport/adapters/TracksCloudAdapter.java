/*
 * Shows a RecyclerView list of CloudTrack entries with name, owner email, length and a reformatted
 * stamp, and forwards row taps to the OnItemClickListener given at construction. onBindViewHolder
 * hands the position to the holder's onBind, which does all the binding from the adapter's
 * trackList. Tracks that are already installed are dimmed and made unclickable. The list is kept
 * by reference, not copied, so clear, addAll and getTrackList all act on the caller's list.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.sport.R;
import ibc.mobile.sport.pojo.CloudTrack;
import ibc.mobile.sport.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TracksCloudAdapter extends RecyclerView.Adapter<TracksCloudAdapter.ViewHolder> {

    public class ViewHolder extends BaseViewHolder {

        TextView nameView;
        TextView ownerView;
        TextView lengthView;
        TextView iniStampView;
        ImageView trackIconView;

        public ViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.nameView);
            ownerView = (TextView) itemView.findViewById(R.id.ownerView);
            lengthView= (TextView) itemView.findViewById(R.id.lengthView);
            iniStampView = (TextView) itemView.findViewById(R.id.iniStampView);
            trackIconView = (ImageView)  itemView.findViewById(R.id.trackIconView);
        }
        
        @Override
        protected void clear() {
            nameView.setText("");
            ownerView.setText("");
            iniStampView.setText("");
            lengthView.setText("");
        }

        @Override
        public void onBind(int position)
        {
            super.onBind(position);

            // The item is read from trackList at bind time, so the list must still hold this
            // position.
            final CloudTrack cloudTrack = trackList.get(position);

            // Installed rows get 40% opacity and a touch listener that consumes every event, so no
            // tap reaches the click listener. The else branch undoes all four settings because
            // holders are reused.
            if (cloudTrack.getInstalled()){
                itemView.setEnabled(false);
                itemView.setAlpha(0.4f);
                itemView.setClickable(false);
                itemView.setOnTouchListener((v, event) -> true);
            }else{
                itemView.setEnabled(true);
                itemView.setAlpha(1.0f);
                itemView.setClickable(true);
                itemView.setOnTouchListener(null);
            }

            nameView.setText(cloudTrack.getName());
            ownerView.setText(cloudTrack.getEmail());

            String measureUnit = preferences.getString("measureUnit", context.getResources().getString(R.string.pref_measure_unit_default));
            // Length is formatted in the unit chosen in preferences, which is read on each bind.
            lengthView.setText(FormatUtils.formatDistance(cloudTrack.getLength().doubleValue(), measureUnit));

            try{
                // Rewrites a year-first stamp with seconds as day-first without seconds; if
                // parsing fails, the text is left unchanged here.
                Date stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cloudTrack.getStamp());
                iniStampView.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(stamp));
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }

            //icono
            Drawable icon = context.getResources().getDrawable(R.drawable.baseline_download_24);
            // SRC_IN keeps the icon's shape and paints it entirely in the dark orange colour.
            PorterDuffColorFilter filterColor = new PorterDuffColorFilter(ContextCompat.getColor(context, android.R.color.holo_orange_dark), PorterDuff.Mode.SRC_IN);
            icon.setColorFilter(filterColor);
            trackIconView.setImageDrawable(icon);

            // The click reports the position captured at this bind, not one looked up when the tap
            // happens.
            itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemClick(view, position);
                }
            });
        }

        @Override
        public String toString(){
            String str = super.toString();
            return str + " '" + nameView.getText() + "'";
        }

    }

    public interface OnItemClickListener{
        void onItemClick(View itemView, int position);
    }

    private List<CloudTrack> trackList;
    private Context context;
    private OnItemClickListener listener;
    private ColorStateList colorStateUpdated;
    private ColorStateList colorStateOutdated;
    private SharedPreferences preferences;

    //getters-setters
    public List<CloudTrack> getTrackList(){
        return  trackList;
    }

    /**
     * listener may be null, because the click handler checks it before calling.
     */
    public TracksCloudAdapter(Context context, List<CloudTrack> items, OnItemClickListener listener){

        this.trackList = items;
        this.context = context;
        this.listener = listener;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public TracksCloudAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cloud_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return trackList.size();
    }

    /**
     * Neither clear nor addAll notifies the RecyclerView, so the caller must call a notify method
     * after changing the list for the rows to update.
     */
    public void clear() {
        trackList.clear();
    }

    public void addAll(List<CloudTrack> routes) {
        trackList.addAll(routes);
    }

}
