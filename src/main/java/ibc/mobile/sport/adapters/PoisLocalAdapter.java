/*
 * Shows locally stored POIs from a cursor. Each row has an icon, name, owner, stamp, coordinates,
 * a checkbox and three status icons: backup, visibility and navigation target. Checked rows are
 * tracked in checkedIds by the cursor's "_id" value. getCheckedIds exposes that live set. The
 * constructor takes its context and click callback from a PoisLocalFragment and gets PoisViewModel
 * through the application's factory. bindView reads the current routing POI from that model to
 * highlight the navigation icon. The highlight reflects the value at bind time only.
 */
package ibc.mobile.sport.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.sport.ITripApplication;
import ibc.mobile.sport.R;
import ibc.mobile.sport.fragments.PoisLocalFragment;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.utils.IconType;
import ibc.mobile.sport.utils.LatLonFormat;
import ibc.mobile.sport.viewmodels.PoisViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PoisLocalAdapter extends SimpleCursorAdapter {
    private Context context;
    private String selfEmail;
    private LayoutInflater layoutInflater;
    /**
     * Keyed by POI id rather than row position, so a selection stays attached to the same POI if
     * the cursor's row order changes.
     */
    private Set<Integer> checkedIds = new HashSet<>();
    public OnPoisLocalListener poisLocalCallback;
    private SharedPreferences preferences;
    private LocationService mService;
    private boolean mBound = false;
    private PoisViewModel poisViewModel;
    public interface OnPoisLocalListener {
        void onPoiRowClick(Integer poiId, View view);
    }
    /**
     * The fragment must be attached, because getContext() is used for the context and
     * requireActivity() throws when no activity is attached.
     */
    public PoisLocalAdapter(PoisLocalFragment listener, String selfEmail, int layout, Cursor c,
                              String[] from, int[] to, int flags) {
        super(listener.getContext(), layout, c, from, to, flags);
        this.context = listener.getContext();
        this.selfEmail = selfEmail;
        this.layoutInflater = LayoutInflater.from(listener.getContext());
        this.poisLocalCallback = listener;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        ITripApplication application = (ITripApplication)listener.requireActivity().getApplicationContext();
        // The application serves as the ViewModelStoreOwner, so every caller using this owner and
        // class gets the same PoisViewModel instance.
        poisViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(PoisViewModel.class);
    }
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.poi_local_row, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }
    public void bindView(View view, Context context, final Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        final Integer idPoi = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String icName = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        holder.iconView.setImageResource(IconType.fromName(icName));
        holder.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        String ownerEmail = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
        holder.ownerView.setText(ownerEmail);
        int showing = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));
        int scope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
        int idx = cursor.getColumnIndexOrThrow("backup_id");
        Integer backupId = cursor.getInt(idx);
        // On a missing or malformed stamp the text is cleared, so a recycled row does not keep the
        // previous POI's date.
        try {
            Date parsedStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(cursor.getString(cursor.getColumnIndexOrThrow("stamp")));
            holder.stampView.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(parsedStamp));
        } catch (Exception e) {
            holder.stampView.setText("");
            e.printStackTrace();
        }
        double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
        double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
        String locationStr =
                LatLonFormat.toGM(latitude)+(latitude < 0.?"S":"N")+" "+LatLonFormat.toGM(longitude)+(longitude < 0.?"W":"E");
        holder.locationView.setText(locationStr);
        // Checkbox
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedIds.contains(idPoi));
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
           if (isChecked) {
               checkedIds.add(idPoi);
            } else {
               checkedIds.remove(idPoi);
           }
        });
        // idPoi is captured from this bind, so the callback gets this row's id even after the
        // cursor has moved on.
        view.setOnClickListener(view1 -> {
           if (poisLocalCallback != null) {
               poisLocalCallback.onPoiRowClick(idPoi, view1);
           }
        });
        // The three color filters are built on every bind. SRC_IN replaces the icon's colour with
        // the filter colour while keeping the icon's shape.
        PorterDuffColorFilter colorFilterDisabled = new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.colorPrimaryVariant), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter colorFilterHighlighted = new PorterDuffColorFilter(ContextCompat.getColor(this.context, R.color.colorSecondary), PorterDuff.Mode.SRC_IN);
        PorterDuffColorFilter colorFilterWarning = new PorterDuffColorFilter(ContextCompat.getColor(context, android.R.color.holo_orange_dark), PorterDuff.Mode.SRC_IN);
        // scope of 0 or more shows the backup icon, and a negative scope shows the cloud-off icon.
        // The colour chosen below is applied to whichever icon was set.
        holder.backupView.setImageResource((scope>=0)?R.drawable.baseline_backup_24:R.drawable.baseline_cloud_off_24);
        // A positive backup_id means the POI has a backup. It is highlighted when the row owner
        // equals selfEmail and shown in orange when another user owns it. A backup_id of 0 or less
        // gets the disabled colour. For example, backup_id 12 with owner equal to selfEmail gives
        // colorSecondary.
        if (backupId>0) {
            if (selfEmail.equals(ownerEmail)) {
                holder.backupView.getDrawable().setColorFilter(colorFilterHighlighted);
            } else {
                holder.backupView.getDrawable().setColorFilter(colorFilterWarning);
            }
        } else {
            holder.backupView.getDrawable().setColorFilter(colorFilterDisabled);
        }
        // Only showing == 1 counts as visible. Any other value, such as 0 or 2, gets the
        // crossed-eye icon and the disabled colour.
        holder.eyeView.setImageResource((showing==1)?R.drawable.baseline_remove_red_eye_24:R.drawable.baseline_visibility_off_24);
        if (showing==1) {
            holder.eyeView.getDrawable().setColorFilter(colorFilterHighlighted);
        } else {
            holder.eyeView.getDrawable().setColorFilter(colorFilterDisabled);
        }
        // getValue() can be null when no routing POI is set. idPoi.equals(null) is false, so the
        // navigation icon then stays in the disabled colour.
        Integer routingPoiId =  poisViewModel.getRoutingPoi().getValue();
        if (idPoi.equals(routingPoiId))
            holder.navView.getDrawable().setColorFilter(colorFilterHighlighted);
        else
            holder.navView.getDrawable().setColorFilter(colorFilterDisabled);
    }
    /**
     * Returns the live set, not a copy, so clearing or editing it changes which checkboxes appear
     * checked on the next bind.
     */
    public Set<Integer>getCheckedIds(){
        return checkedIds;
    }
    public void clearCheckedIds() {
        checkedIds.clear();
    }
    private static class ViewHolder {
        TextView nameView;
        TextView ownerView;
        TextView stampView;
        TextView locationView;
        ImageView eyeView;
        ImageView backupView;
        CheckBox checkBox;
        ImageView iconView;
        public ImageView navView;

        ViewHolder(View v) {
            this.nameView = (TextView) v.findViewById(R.id.nameView);
            this.ownerView = (TextView) v.findViewById(R.id.ownerView);
            this.stampView = (TextView) v.findViewById(R.id.stampView);
            this.locationView = (TextView) v.findViewById(R.id.locationView);
            this.eyeView = (ImageView)v.findViewById(R.id.eyeView);
            this.backupView = (ImageView)v.findViewById(R.id.backupView);
            this.checkBox = (CheckBox)v.findViewById(R.id.checkBox);
            this.iconView = (ImageView)v.findViewById(R.id.iconView);
            this.navView = (ImageView)v.findViewById(R.id.navView);
        }
    }
}
