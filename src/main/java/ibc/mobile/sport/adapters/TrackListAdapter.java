/*
 * Binds each track row from a cursor of tracks and, for every row, runs a second query over that
 * track's points to show point count, total length, average speed, duration and start stamp. The
 * constructor binds to LocationService so that rows can check whether a track is being recorded;
 * until onServiceConnected runs, mBound stays false and no row is treated as recording. Show and
 * snap taps go to trackListCallback. newView builds each row and its ViewHolder once, and
 * bindView, which may run many times on one recycled row, fills it.
 */
package ibc.mobile.sport.adapters;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ibc.mobile.sport.R;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.services.LocationService;
import ibc.mobile.sport.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TrackListAdapter extends SimpleCursorAdapter {

    public interface OnTrackListListener
    {
        void onTrackListShowClick(Integer trackId, Integer TrackShow);
        void onTrackListSnapClick(Integer trackId, Integer TrackShow);
    }
    /**
     * Public and never assigned in this class, so the owner must set it before any show or snap
     * tap, or the click throws NullPointerException.
     */
    public OnTrackListListener trackListCallback;
    private Context context;
    private LayoutInflater layoutInflater;
    private SharedPreferences preferences;
    private class ViewHolder
    {
        TextView nameView;
        TextView pointsView;
        TextView lengthView;
        TextView avgSpeedView;
        TextView durationView;
        TextView iniStampView;
        TextView pointsLabel;
        TextView lengthLabel;
        TextView avgSpeedLabel;
        TextView durationLabel;
        TextView iniStampLabel;
        ImageView showView;
        ImageView snapView;
        ViewHolder(View v)
        {
            nameView = (TextView) v.findViewById(R.id.nameView);
            pointsView = (TextView) v.findViewById(R.id.pointsView);
            lengthView= (TextView) v.findViewById(R.id.lengthView);
            avgSpeedView = (TextView) v.findViewById(R.id.avgSpeedView);
            durationView = (TextView) v.findViewById(R.id.durationView);
            iniStampView = (TextView) v.findViewById(R.id.iniStampView);
            pointsLabel = (TextView) v.findViewById(R.id.pointsLabel);
            lengthLabel = (TextView) v.findViewById(R.id.lengthLabel);
            avgSpeedLabel = (TextView) v.findViewById(R.id.avgSpeedLabel);
            durationLabel = (TextView) v.findViewById(R.id.durationLabel);
            iniStampLabel = (TextView) v.findViewById(R.id.iniStampLabel);
            showView = (ImageView)  v.findViewById(R.id.showView);
            snapView = (ImageView)  v.findViewById(R.id.snapView);
        }
    }

    private LocationService mService;
    private boolean mBound = false;
    /**
     * Stores the service and sets mBound once the local binder arrives; a disconnect only clears
     * mBound and leaves the last mService in place.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    public TrackListAdapter(Context ctx, int layout, Cursor c, String[] from,
                            int[] to, int flags)
    {
        super(ctx, layout, c, from, to, flags);
        context = ctx;
        layoutInflater = LayoutInflater.from(context);
        Intent intent = new Intent(context, LocationService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and the connection arrives
        // later through the callback above, not during this call.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        View vView = layoutInflater.inflate(R.layout.fragment_track_list_item,
                parent, false);

        // The holder is created only here, and bindView reads it back from the tag, so every bound
        // row must have come from newView.
        ViewHolder vHolder = new ViewHolder(vView);
        vView.setTag(vHolder);

        return vView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        ViewHolder vh = (ViewHolder) view.getTag();

        // The tracks cursor must contain the _id, name, showing and stamp_ini columns;
        // getColumnIndexOrThrow throws IllegalArgumentException if any of them is missing.
        Integer idtrack = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        vh.nameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

        final int TrackId = idtrack;
        final int TrackShow = cursor.getInt(cursor.getColumnIndexOrThrow("showing"));

        ContentResolver cr = context.getContentResolver();
        // Aggregates over every point whose track_id matches, read back by alias: the count, the
        // summed span_length, the mean speed and the latest stamp.
        String[] projection = new String[]
        {
                "COUNT(*) as puntos", //0
                "SUM(span_length) as total_length", //1
                "AVG(speed) as avg_speed", //2
                "MAX(stamp) as last_stamp" //3
        };

        Uri uri = IbcProvider.TRACKPOINT_URI;
        Cursor ptCursor = cr.query(uri,
                projection,
                "track_id = ?",
                new String[]{idtrack.toString()},
                null);

        // A null cursor blanks every statistic. Otherwise the first row is read, and the cursor is
        // closed after the duration step whether that step succeeded or failed.
        if(ptCursor != null){
            ptCursor.moveToFirst();
            vh.pointsView.setText(ptCursor.getString(ptCursor.getColumnIndexOrThrow("puntos")));

            Double total_length = ptCursor.getDouble(ptCursor.getColumnIndexOrThrow("total_length"));
            // The unit setting is read for each row, so distance and speed follow the current
            // preference.
            String measureUnit = preferences.getString("measureUnit", context.getResources().getString(R.string.pref_measure_unit_default));
            vh.lengthView.setText(FormatUtils.formatDistance(total_length.doubleValue(), measureUnit));

            Double avg_speed = ptCursor.getDouble(ptCursor.getColumnIndexOrThrow("avg_speed"));
            vh.avgSpeedView.setText(FormatUtils.formatSpeed(avg_speed.doubleValue(), measureUnit));

            try {
                Object[] clockArgs01 = new Object[1];
                Object[] clockArgs02 = new Object[1];
                Object[] clockArgs03 = new Object[1];

                Date inidate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(cursor.getString(cursor.getColumnIndexOrThrow("stamp_ini")));

                Date enddate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(ptCursor.getString(ptCursor.getColumnIndexOrThrow("last_stamp")));

                // Duration runs from the track's stamp_ini to its latest point stamp, both parsed
                // with the same pattern. For example, 10:00:00 to 11:30:00 gives 5,400,000 ms,
                // which is 5400 s.
                long millse = enddate.getTime() - inidate.getTime();
                long mills = TimeUnit.MILLISECONDS.toSeconds(millse);

                // Example: 5400 s shows as 01:30:00. Hours above 99 print more than two digits,
                // because %02d is only a minimum width.
                String duration = (new StringBuilder()
                        .append(String.format("%02d", clockArgs01[0] = (int) (mills / 3600))) //totalHours
                        .append(":").append(String.format("%02d", clockArgs02[0] = (int) ((mills % 3600) / 60))) //totalMinutes
                        .append(":").append(String.format("%02d", clockArgs03[0] = (int) (mills % 60)))).toString(); //totalHSeconds

                vh.durationView.setText(duration);
                vh.iniStampView.setText(cursor.getString(cursor.getColumnIndexOrThrow("stamp_ini")));
            }catch(Exception ex)
            {
                // Any failure while parsing either stamp blanks both the duration and the start
                // stamp, so a recycled row does not keep old text in them.
                ex.printStackTrace();
                vh.durationView.setText("");
                vh.iniStampView.setText("");
            }

            ptCursor.close();
        }else{
            vh.pointsView.setText(""); //TODO: dejar solo XXX ?
            vh.lengthView.setText("");
            vh.avgSpeedView.setText("");
            vh.durationView.setText("");
            vh.iniStampView.setText("");
        }

        vh.showView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // XOR with 1 flips the flag, turning 1 into 0 and 0 into 1, and sends that as the
                // requested new value; the snap tap below sends the current value unchanged.
                trackListCallback.onTrackListShowClick(TrackId, TrackShow ^ 1);
            }
        });

        vh.snapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackListCallback.onTrackListSnapClick(TrackId, TrackShow);
            }
        });

        // The icon follows the stored showing flag and uses the active icon only when the flag
        // equals 1.
        if (TrackShow == 1)
            vh.showView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_view_active));
        else
            vh.showView.setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_view));

        //si el track que se esta exhibiendo esta siendo grabado
        if ( mBound && mService.isTracking() && (mService.getTrackId() == TrackId)){
            // Reached only when mBound is true, which is tested before mService is read. The track
            // being recorded gets a red name and hidden show and snap buttons, and the else branch
            // restores all three for recycled rows.
            vh.nameView.setTextColor(Color.RED);
            vh.showView.setVisibility(View.INVISIBLE);
            vh.snapView.setVisibility(View.INVISIBLE);
        }else{
            vh.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorOnSecondary));
            vh.showView.setVisibility(View.VISIBLE);
            vh.snapView.setVisibility(View.VISIBLE);
        }
    }
}
