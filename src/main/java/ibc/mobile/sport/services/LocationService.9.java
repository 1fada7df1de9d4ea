package ibc.mobile.sport.services;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.models.AisSeekBarModel;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.models.SharedVesselModel;
import ibc.mobile.sport.parsers.NmeaLocationListener;
import ibc.mobile.sport.viewmodels.DataViewModel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationService extends Service implements OnMarineListener,
        OnlineAisManager.OnlineAisListener, NmeaLocationListener {
    /**
     * One static lock guards the ETE, ETA and onlyFav fields of every instance.
     */
    private static final Object lock = new Object();
    private DataViewModel dataViewModel;
    private Float prevBearing;
    private float[] cogData;
    private RotData[] cogRotArr;
    private RotData[] hdgRotArr;
    private float estCogRot;
    private float estHdgRot;
    private double nextEte;
    private Date nextEta;
    private double favEte ;
    private Date favEta;
    private Float prevHeading;
    private static Integer mmsi = MMSI_NO_DISPONIBLE;
    public ConcurrentHashMap<Integer,AisVesselModel> aisMap;
    public Map<String, SharedVesselModel> sharedMap;

    public void setOnlyFav(boolean fav) {
        synchronized(lock) {
            onlyFav = fav;
        }
    }
    public boolean isOnlyFav() {
        synchronized(lock) {
            return onlyFav;
        }
    }
    private boolean onlyFav;

    // a turn value with the time it was recorded
    private class RotData{

        public RotData(float value, Date initDate){
            rot = value;
            stamp = initDate;
        }
        private float rot;
        private Date stamp;
    }

    public void setNextEte(double nextEte) {
        synchronized(lock) {
            this.nextEte = nextEte;
        }
    }
    public double getNextEte() {
        synchronized(lock) {
            return nextEte;
        }
    }

    public void setNextEta(Date dateTime) {
        synchronized(lock) {
            nextEta = dateTime;
        }
    }
    public Date getNextEta() {
        synchronized(lock) {
            return nextEta;
        }
    }

    public void setFavEte(double favEte) {
        synchronized(lock) {
            this. favEte = favEte;
        }
    }
    public double getFavEte() {
        synchronized(lock) {
            return favEte;
        }
    }

    public void setFavEta(Date favTime) {
        synchronized(lock) {
            favEta = favTime;
        }
    }
    public Date getFavEta() {
        synchronized(lock) {
            return favEta;
        }
    }

    // sends the report to the server in the background
    private class ReportToServerTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Only the first argument is sent, so at least one is required. The task always
            // reports true.
            sendReportToServer(params[0]);
            return true;
        }
    }

    /**
     * The broadcast tells listeners that the shared data changed.
     */
    public void clearSharedMap(){
        sharedMap.clear();
        Intent signalIntent = new Intent();
        signalIntent.setAction("sharedDataChangeSignal");
        sendBroadcast(signalIntent);
    }

    // initialize local properties
    private void initCogData() {
        int j;
        for (j = 0; j < cogData.length; j++){
            cogData[j] = 511;
        }
    }
    /**
     * Each stamp is 600 ms older than the one before, so entry i is (i+1)*600 ms back, for example
     * 3000 ms for index 4. This gives the first rate a nonzero time span.
     */
    private void initRotData(){
        int i;
        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        for(i = 0; i < cogRotArr.length; i++){
            cal.add(Calendar.MILLISECOND, -600);
            cogRotArr[i] = new RotData(0f, cal.getTime());
        }
        for(i = 0; i < hdgRotArr.length; i++){
            cal2.add(Calendar.MILLISECOND, -600);
            hdgRotArr[i] = new RotData(0f, cal2.getTime());
        }
    }

    // update the course and heading turn history and estimate the rates of turn
    private void handleRotData() {
        int i;
        // On the first call the first turn is 0 rather than the whole bearing.
        if(prevBearing == null) prevBearing = getBearing();

        // Shift the history one slot so index 0 holds the newest turn and the oldest entry falls
        // off the end.
        for(i = cogRotArr.length-1; i > 0 ; i--){  // desplazar la cola
            cogRotArr[i] = cogRotArr[i-1];
        }
        cogRotArr[0] = new RotData(getBearing() - prevBearing, new Date());  // poner el valor "recien recibido"
        prevBearing = getBearing();
        // The rate is the sum of the stored turns divided by the seconds between the newest and
        // the oldest stamp, then negated. For example, turns summing 6 over 3 s give -2.
        Double timediff = (double)(cogRotArr[0].stamp.getTime()-cogRotArr[cogRotArr.length-1].stamp.getTime())/1000;
        float sumCogRot = 0;
        for(i = 0; i < cogRotArr.length; i++){
            sumCogRot += cogRotArr[i].rot;
        }

        // A zero span would divide by zero, so the rate falls back to 0 instead.
        if (timediff > 0)
            estCogRot = (float)(sumCogRot/timediff) * -1;
        else
            estCogRot = 0;

        // When the heading is 511 the heading history is left untouched and the rate gets the
        // -99999 marker. prevHeading is kept, so the next valid delta spans the whole gap.
        if(getHeading() != 511){
            if(prevHeading == null) prevHeading = (float)getHeading();

            for(i = hdgRotArr.length-1; i > 0 ; i--){  // desplazar la cola
                hdgRotArr[i] = hdgRotArr[i-1];
            }
            hdgRotArr[0] = new RotData(getHeading() - prevHeading, new Date());  // poner el valor "recien recibido"
            prevHeading = (float)getHeading();
            timediff = (double)(hdgRotArr[0].stamp.getTime()-hdgRotArr[hdgRotArr.length-1].stamp.getTime())/1000;
            float sumHdgRot = 0;
            for(i = 0; i < hdgRotArr.length; i++){
                sumHdgRot += hdgRotArr[i].rot;
            }
            if (timediff > 0)
                estHdgRot = (float)(sumHdgRot/timediff) * -1;
            else
                estHdgRot = 0;
        }
        else {
            estHdgRot = -99999f;  // valor inválido
        }
    }

    private ArrayList<AisVesselModel> aisMapToList() {
        ArrayList<AisVesselModel> data = new ArrayList<AisVesselModel>();
        // A null map gives an empty list. The own vessel's MMSI is left out.
        if (getAisMap() != null) {
            Iterator it2 = getAisMap().entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry pairs = (Map.Entry) it2.next();
                if(!pairs.getKey().equals(getMmsi()))
                    data.add((AisVesselModel)pairs.getValue());
            }
        }
        return data;
    }

    public void setAisSeekProgress(AisSeekBarModel aisSeekBarModel) {
        dataViewModel.setAisSeekData(aisSeekBarModel);
    }

    // computes the meeting or overtaking point of every starred vessel
    private class CalcMeetingOvertakeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The ConcurrentHashMap iterator tolerates entries changing during the loop. Only
            // vessels with starred == 1 get a meeting point.
            for (Map.Entry<Integer, AisVesselModel> entry : aisMap.entrySet()) {
                AisVesselModel vessel = entry.getValue();
                if (vessel.starred == 1)
                    vessel.meetingPoint = calcMeetingOvertakePoint(vessel.mmsi);
            }

            return null;
        }
    }

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
}
