/*
 * Replays a recorded AIS log file as if it were a live feed, one line every 200 ms, on a dedicated
 * HandlerThread. run first posts a seek task that reads the first offset lines silently, building
 * a vessel map from them, and then schedules the repeating tick that feeds later lines to
 * sentenceRead and reports progress. Reports of the own ship, targets and aids to navigation are
 * written into the shared LocationService, whose fields double as the own-ship fix. An optional
 * .tim file beside the log supplies one timestamp per data line, exposed through getTimeDate.
 */
package ibc.mobile.sport.services;

import android.os.Handler;
import android.os.HandlerThread;

import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.models.AisSeekBarModel;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.utils.Constants;
import ibc.mobile.sport.utils.MapUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.message.AISMessage05;
import net.sf.marineapi.ais.message.AISMessage21;
import net.sf.marineapi.ais.message.AISMessage24;
import net.sf.marineapi.ais.message.AISPositionReport;
import net.sf.marineapi.ais.message.AISPositionReportB;
import net.sf.marineapi.ais.parser.AISMessageFactory;
import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.AISSentence;

/**
 * Parsed sentences enter through the inherited sentenceRead, and onAISMessage forwards messages to
 * the callback; the inner thread handles the seek phase itself.
 */
public class AisSimulatorManager extends AbstractAISMessageListener<AISMessage> {

    /**
     * locationListener and mCallback are the same LocationService object; only mCallback is
     * cleared by stop, which silences forwarded messages while position writes through
     * locationListener can still run.
     */
    private LocationService locationListener;
    private OnMarineListener mCallback;

    private AisSimThread hThread;
    private Handler handler;
    private Runnable runnable;

    private String fileName;

    /**
     * totalCount is the line count of the whole file, known only after the seek task finishes;
     * lineCount is the number of data lines consumed so far, counting skipped ones.
     */
    private int totalCount = 0;
    private int lineCount = 0;
    /**
     * running controls rescheduling of the tick, and paused only skips the tick body, so a paused
     * replay keeps polling every 200 ms.
     */
    private boolean running = false;
    private boolean paused = false;

    /**
     * timReader and dataReader are kept as fields so closeReaders can release them from stop or
     * from a failed run.
     */
    private boolean timeFileExists = false;
    private BufferedReader timReader = null;
    private BufferedReader dataReader = null;

    /**
     * Holds the stamp of the most recent replayed line that had a .tim entry, or null before the
     * first one.
     */
    private Date timDate = null;

    private Timer simTimer;

    /**
     * Only checks whether the .tim sidecar exists; no file is opened until run.
     */
    public AisSimulatorManager(LocationService locationLoc, String file){
        locationListener = locationLoc;
        mCallback = locationLoc;

        this.fileName = file;

        // The base name is everything before the last dot, so "track.nmea" looks for "track.tim"
        // in Constants.AIS_FOLDER; a name with no dot makes lastIndexOf return -1 and substring
        // throw.
        String fileNotExt = new File(file).getName().substring(0, new File(file).getName().lastIndexOf("."));
        File timFile = new File(Constants.AIS_FOLDER, fileNotExt + ".tim");
        if(timFile.exists()){
            timeFileExists = true;
        }
    }

    /**
     * Falls back to the current time when no .tim file exists or no stamped line has been replayed
     * yet.
     */
    public Date getTimeDate() {
        if(timDate != null) return timDate;
        return new Date();
    }

    /**
     * Stops the tick from rescheduling itself after the current run; the HandlerThread itself
     * stays alive until stop.
     */
    public synchronized void stopRunning() {
        this.running = false;
    }

    /**
     * offset is the number of leading lines to fast-forward, e.g. from a seek bar; the method
     * returns at once and all reading happens on the new HandlerThread.
     */
    public void run(final int offset) {

        final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        SentenceFactory sf = SentenceFactory.getInstance();

        this.running = true;

        try {

            File aisFile = new File(this.fileName);
            InputStream myInput = new FileInputStream(aisFile);
            final BufferedReader buffReader = new BufferedReader(
                    new InputStreamReader(myInput));
            // buffReader is the replay cursor shared by the seek task and the tick; both advance
            // it, so its position equals lineCount.
            dataReader = buffReader;

            String fileNotExt = aisFile.getName().substring(0, aisFile.getName().lastIndexOf("."));

            if (timeFileExists) {

                File timFile = new File(Constants.AIS_FOLDER, fileNotExt + ".tim");

                InputStream timInput = new FileInputStream(timFile);
                // timReader must advance in lockstep with buffReader, one .tim line per data line,
                // or the stamps drift off their sentences.
                timReader = new BufferedReader(new InputStreamReader(timInput));
            }

            /* PROCESSING THREAD */
            hThread = new AisSimThread("SimHandlerThread");
            // prepareHandler must come after start because getLooper waits for the started
            // thread's looper; without start the Handler could not be built.
            hThread.start();
            hThread.prepareHandler();
            final AisSimThread simThread = hThread;

            // One replay tick: reads at most one line, handles it, and posts itself again 200 ms
            // later, so playback runs at about five lines per second.
            runnable = new Runnable() {
                public void run() {

                    // While paused no line is read, so the file position and lineCount stay put
                    // until resume.
                    if (!paused) {

                        try {

                            String lineStr;
                            // At end of file nothing is read and lineCount stops growing, but the
                            // tick keeps rescheduling while running is true.
                            if ((lineStr = buffReader.readLine()) != null) {
                                // Line n of the .tim holds the stamp of line n of the data file.
                                String timStr = timeFileExists ? timReader.readLine() : null;

                                if (lineCount >= offset) {
                                    // Lines that are not AIS sentences still advance lineCount and
                                    // the .tim reader but are otherwise ignored.
                                    if (lineStr.contains("!AIVDO") || lineStr.contains("!AIVDM")) {

                                        // timDate keeps the previous value if the .tim file runs
                                        // out.
                                        if (timStr != null) {
                                            // A malformed stamp throws here and lands in the outer
                                            // catch, skipping both the sentence and the lineCount
                                            // increment for that line.
                                            timDate = new SimpleDateFormat(DATE_FORMAT).parse(timStr.replace("\r", ""));
                                        }

                                        // Carriage returns are stripped because logs saved with
                                        // CRLF endings would otherwise leave a trailing "\r" in
                                        // the sentence.
                                        AISSentence aisSentence = (AISSentence) sf.createParser(lineStr.replace("\r", ""));
                                        try {

                                            SentenceEvent se = new SentenceEvent(this, aisSentence);
                                            // Live-replay lines go through the inherited listener
                                            // path rather than processPacket, so they reach
                                            // mCallback instead of the seek-time offsetMap.
                                            AisSimulatorManager.this.sentenceRead(se);

                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }
                                lineCount++;
                                // The false flag marks an ordinary tick update; the seek task
                                // reports the same model with true.
                                locationListener.setAisSeekProgress(new AisSeekBarModel(totalCount, lineCount, false));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (running) {
                        // The tick posts itself, so clearing running ends playback after the
                        // current line, and quitting the thread drops the pending post.
                        simThread.postDelayedTask(this, 200);
                    }
                }
            };

            // Runs first on the HandlerThread, and because it schedules the tick only at its end,
            // the tick never reads buffReader while the seek is still draining it.
            hThread.postTask(new Runnable() {
                public void run() {

                    /*SEEK THREAD*/
                    int lines = 0;

                    try {

                        System.out.println("SEEK PRE INIT | offset: " + offset);

                        // A second, independent reader scans the whole file to count its lines
                        // while the first offset lines are also drained from buffReader.
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(new FileInputStream(new File(fileName))));

                        String lineStr;
                        while ((lineStr = reader.readLine()) != null) {

                            lines++;
                            // Only the first offset lines are replayed silently; the rest are just
                            // counted to fill totalCount.
                            if (lines <= offset) {

                                buffReader.readLine();
                                if(timeFileExists) {
                                    timReader.readLine();
                                }
                                // If the file is shorter than offset, lineCount ends at the file
                                // length, e.g. offset 50 on a 30-line file leaves lineCount 30.
                                lineCount = lines;

                                if (lineStr.contains("!AIVDO") || lineStr.contains("!AIVDM")) {
                                    // Seek-time packets are decoded directly into the thread's
                                    // offsetMap so the vessel picture at the seek point is rebuilt
                                    // without per-message callbacks.
                                    simThread.processPacket(lineStr.replace("\r", ""));
                                }
                            }
                        }
                        reader.close();

                        // An IOException mid-scan skips this, leaving totalCount at its previous
                        // value while the map is still merged below.
                        totalCount = lines;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Map<Integer, AisVesselModel> offsetMap = simThread.getOffsetMap();
                    // The rebuilt map is merged into the service's vessel map after the seek, so
                    // entries there keyed by the same MMSI are replaced.
                    locationListener.aisMap.putAll(offsetMap);

                    locationListener.setAisSeekProgress(new AisSeekBarModel(totalCount, lineCount, true));

                    // The tick starts only if stopRunning was not called during the seek.
                    if (running) {
                        simThread.postDelayedTask(runnable, 200);
                    }
                }
            });
        } catch (Exception ee) {
            // A failure while opening the files closes whatever readers were opened; no thread has
            // been started when the open itself fails.
            ee.printStackTrace();
            closeReaders();
        }
    }


    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * quit discards tasks still queued on the looper, so neither the tick nor a pending seek task
     * runs afterwards; then the files are released.
     */
    public void stop() {

        if (hThread != null) {
            hThread.quit();
            hThread = null;
        }
        closeReaders();
        mCallback = null;
    }

    private void closeReaders() {
        try {
            if (dataReader != null) dataReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (timReader != null) timReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        dataReader = null;
    }

    @Override
    public void onMessage(AISMessage aisMessage) {
    }

    @Override
    public void onAISMessage(String sentenceType, AISMessage aisMessage) {

        if (mCallback != null) {
            mCallback.onAisMessage(sentenceType, aisMessage);
        }
    }

    /* LOCAL AIS THREAD */

    public class AisSimThread extends HandlerThread {

        /**
         * Created in prepareHandler; posting before that call would fail on a null handler.
         */
        private Handler mHandler;

        public AisSimThread(String name) {
            super(name);
        }

        public void postTask(Runnable task){
            mHandler.post(task);
        }

        public void postDelayedTask(Runnable task, long dEl){
            mHandler.postDelayed(task, dEl);
        }

        public void prepareHandler(){
            mHandler = new Handler(getLooper());
        }

        /**
         * Vessel state gathered during the seek, keyed by MMSI; it lives with the thread and is
         * copied into the service map once the seek ends.
         */
        Map<Integer,AisVesselModel> offsetMap = new HashMap<>();
        public Map<Integer, AisVesselModel> getOffsetMap() {
            return offsetMap;
        }

        SentenceFactory sf = SentenceFactory.getInstance();
        /**
         * Decodes one sentence and routes it by AIS message type: 1, 2, 3, 18 and 19 are position
         * reports, 5 and 24 static data, 21 aids to navigation; other types are ignored and any
         * parse failure is only logged.
         */
        public void processPacket(String packetLine){

            AISSentence aisSentence = (AISSentence) sf.createParser(packetLine);

            AISMessageFactory aisFactory = AISMessageFactory.getInstance();
            AISMessage aisMessage;
            try {

                aisMessage = aisFactory.create(aisSentence);

                if (aisMessage.getMessageType() == 1 || aisMessage.getMessageType() == 2
                        || aisMessage.getMessageType() == 3 || aisMessage.getMessageType() == 18
                        || aisMessage.getMessageType() == 19) {


                    // The sentence id is prefixed with "!AI" so the type string matches the
                    // "!AIVDO"/"!AIVDM" forms tested downstream.
                    onAisPositionMessage("!AI" + aisSentence.getSentenceId(), aisMessage);
                }
                else if(aisMessage.getMessageType() == 5 || aisMessage.getMessageType() == 24){

                    onAisStaticMessage(aisMessage);
                }
                else if (aisMessage.getMessageType() == 21){

                    onAisAidMessage(aisMessage);
                }
            }
            catch (Exception e){

                e.printStackTrace();
            }
        }

        private void onAisPositionMessage(String sentenceType, AISMessage aisMessage) {

            if (sentenceType.equals("!AIVDO") || sentenceType.equals("!AIVDM")) {

                AISPositionReportB aisPositionB = (AISPositionReportB)aisMessage;

                // 91 degrees latitude and 181 degrees longitude are the AIS "not available"
                // values, so such reports carry no usable position and are dropped.
                if (aisPositionB.getLatitudeInDegrees() == 91 || aisPositionB.getLongitudeInDegrees() == 181)
                    return;

                // Stay at -1 when the own fix is unknown; -1 / 1852 is below the 60 limit, so such
                // targets are still kept.
                double distanceTo = -1;
                float bearingTo = -1;

                try {

                    if (locationListener.getLatitude() != 91 && locationListener.getLongitude() != 181) {
                        distanceTo = MapUtils.distanceBetween(locationListener.getLatitude(), locationListener.getLongitude(), aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());
                        bearingTo = MapUtils.bearingBetween(locationListener.getLatitude(), locationListener.getLongitude(), aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());
                    }

                    // Distance is in metres and 1852 converts it to nautical miles: a target 100
                    // km away is about 54 nm and is kept, one 120 km away is about 65 nm and is
                    // removed from the map.
                    synchronized (offsetMap) {

                        /*MAX RANGE FILTER*/
                        if ((distanceTo / 1852) <= 60) {
                            if (offsetMap.get(aisPositionB.getMMSI()) == null) {
                                offsetMap.put(aisPositionB.getMMSI(), new AisVesselModel());
                            }

                            // Defaults for reports that carry no such fields; 128 is the value the
                            // code treats as no rate of turn.
                            Integer maneuver = -1, navigationalStatus = -1;
                            Double rateOfTurn = 128D;

                            if (aisMessage.getMessageType() == 1 || aisMessage.getMessageType() == 2 || aisMessage.getMessageType() == 3) {
                                AISPositionReport aisPositionA = (AISPositionReport)aisMessage;
                                maneuver = aisPositionA.getManouverIndicator();
                                navigationalStatus = aisPositionA.getNavigationalStatus();
                                rateOfTurn = aisPositionA.getRateOfTurn();
                            }

                            // The own speed and bearing read from locationListener go in alongside
                            // the target's distance and bearing, so each entry holds both sides of
                            // the relative geometry.
                            offsetMap.get(aisPositionB.getMMSI()).setPositionData(aisPositionB.getMMSI(), sentenceType, navigationalStatus,
                                    rateOfTurn, aisPositionB.getSpeedOverGround(), 0.0,
                                    aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees(), aisPositionB.getCourseOverGround(), aisPositionB.getTrueHeading(),
                                    aisPositionB.getTimeStamp(), maneuver, "", 0, -1,
                                    distanceTo, (double) bearingTo, locationListener.getSpeed(), locationListener.getBearing());
                        }
                        else {
                            if (offsetMap.get(aisPositionB.getMMSI()) != null) {
                                offsetMap.remove(aisPositionB.getMMSI());
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // A "!AIVDO" report is taken as the own ship and overwrites the service's
                // position, so later distances are measured from it; this runs even if the range
                // filter removed the entry.
                if (sentenceType.equals("!AIVDO")) {

                    locationListener.setLatitude(aisPositionB.getLatitudeInDegrees());
                    locationListener.setLongitude(aisPositionB.getLongitudeInDegrees());
                    locationListener.setBearing((float) aisPositionB.getCourseOverGround());
                    locationListener.setHeading(aisPositionB.getTrueHeading());
                    locationListener.setAccuracy(0.0F);
                    locationListener.setSpeed(aisPositionB.getSpeedOverGround());
                    // -99999 is the placeholder rate of turn, replaced below only by a type 1 to 3
                    // report whose value is not 128.
                    locationListener.setRot(-99999.0);

                    //rate of turn
                    if (aisMessage.getMessageType() == 1 || aisMessage.getMessageType() == 2 || aisMessage.getMessageType() == 3) {
                        Double encRot = ((AISPositionReport) aisMessage).getRateOfTurn();
                        if (!(encRot.equals(128D))) locationListener.setRot(((AISPositionReport) aisMessage).getRateOfTurn());
                    }

                    // Storing the own MMSI lets onAisStaticMessage recognise the own ship's name
                    // and dimensions later, so static data seen before the first own position is
                    // not applied to the service.
                    LocationService.setMmsi(aisPositionB.getMMSI());
                    locationListener.setDateTime(new Date());

                    // Hemisphere labels are set only when the stored fix is not the unavailable
                    // marker; otherwise they are cleared to empty strings.
                    if (locationListener.getLatitude() != 91)
                        locationListener.setLatH(aisPositionB.getLatitudeInDegrees() < 0 ? "SOUTH" : "NORTH");
                    else locationListener.setLatH("");

                    if (locationListener.getLongitude() != 181)
                        locationListener.setLonH(aisPositionB.getLongitudeInDegrees() < 0 ? "WEST" : "EAST");
                    else locationListener.setLonH("");
                }
            }
        }

        /**
         * Merges type 5 or type 24 static data into the vessel entry, creating it if needed; no
         * range filter applies, so static data can add entries for vessels never seen in position.
         */
        private void onAisStaticMessage(AISMessage aisMessage) {

            try {

                synchronized (offsetMap) {
                    if (offsetMap.get(aisMessage.getMMSI()) == null) {
                        offsetMap.put(aisMessage.getMMSI(), new AisVesselModel());
                    }

                    // Type 24 lacks these fields, so it stores them as -1, 0.0 draught and "N/D"
                    // destination.
                    Integer vesselAisVersion = -1;
                    Integer vesselImo = -1;
                    Integer vesselFixType = -1;
                    Integer eta_month = -1;
                    Integer eta_day = -1;
                    Integer eta_hour = -1;
                    Integer eta_minute = -1;
                    Double draught = 0.0;
                    String destination = "N/D";
                    Integer dteReady = -1;

                    if (aisMessage.getMessageType() == 5) {

                        AISMessage05 aisStatic = (AISMessage05)aisMessage;

                        vesselAisVersion = aisStatic.getAISVersionIndicator();
                        vesselImo = aisStatic.getIMONumber();
                        vesselFixType = aisStatic.getTypeOfEPFD();
                        eta_month = aisStatic.getETAMonth();
                        eta_day = aisStatic.getETADay();
                        eta_hour = aisStatic.getETAHour();
                        eta_minute = aisStatic.getETAMinute();
                        draught = aisStatic.getMaximumDraught();
                        destination = aisStatic.getDestination();
                        dteReady = aisStatic.isDteReady() ? 1 : 0;

                        offsetMap.get(aisMessage.getMMSI()).setVesselData(aisMessage.getMMSI(),
                                vesselAisVersion, vesselImo, aisStatic.getCallSign(), aisStatic.getName(),
                                aisStatic.getTypeOfShipAndCargoType(), aisStatic.getBow(), aisStatic.getPort(),
                                aisStatic.getStarboard(), aisStatic.getStern(), vesselFixType,
                                eta_month, eta_day, eta_hour, eta_minute,
                                draught, destination, dteReady);
                    }
                    else if (aisMessage.getMessageType() == 24) {

                        AISMessage24 aisStatic = (AISMessage24)aisMessage;

                        offsetMap.get(aisMessage.getMMSI()).setVesselData(aisMessage.getMMSI(),
                                vesselAisVersion, vesselImo, aisStatic.getCallSign(), aisStatic.getName(),
                                aisStatic.getTypeOfShipAndCargoType(), aisStatic.getBow(), aisStatic.getPort(),
                                aisStatic.getStarboard(), aisStatic.getStern(), vesselFixType,
                                eta_month, eta_day, eta_hour, eta_minute,
                                draught, destination, dteReady);
                    }
                }

                // Only the own ship's static messages update the service's name and dimensions.
                if (LocationService.getMmsi() == aisMessage.getMMSI()) {

                    if (aisMessage.getMessageType() == 5) {

                        AISMessage05 aisStatic = (AISMessage05)aisMessage;

                        locationListener.setVesselName(aisStatic.getName());
                        // Bow, port, starboard and stern are integers turned into doubles, in that
                        // order in the array.
                        locationListener.setDimensions(new double[]{
                                Double.parseDouble(Integer.toString(aisStatic.getBow())),
                                Double.parseDouble(Integer.toString(aisStatic.getPort())),
                                Double.parseDouble(Integer.toString(aisStatic.getStarboard())),
                                Double.parseDouble(Integer.toString(aisStatic.getStern()))
                        });
                    }
                    else if (aisMessage.getMessageType() == 24) {

                        AISMessage24 aisStatic = (AISMessage24)aisMessage;

                        locationListener.setVesselName(aisStatic.getName());
                        locationListener.setDimensions(new double[]{
                                Double.parseDouble(Integer.toString(aisStatic.getBow())),
                                Double.parseDouble(Integer.toString(aisStatic.getPort())),
                                Double.parseDouble(Integer.toString(aisStatic.getStarboard())),
                                Double.parseDouble(Integer.toString(aisStatic.getStern()))
                        });
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Handles aids to navigation like position reports but with a wider 300 nm range and
         * without bearing, speed or own-ship handling.
         */
        private void onAisAidMessage(AISMessage aisMessage) {

            AISMessage21 aisAidMessage = (AISMessage21)aisMessage;

            if (aisAidMessage.getLatitudeInDegrees() == 91 || aisAidMessage.getLongitudeInDegrees() == 181)
                return;

            double distanceTo = -1;

            try {

                // The bearing call's result is not stored, so aid entries receive only
                // distance-based filtering.
                if (locationListener.getLatitude() != 91 && locationListener.getLongitude() != 181) {
                    distanceTo = MapUtils.distanceBetween(locationListener.getLatitude(), locationListener.getLongitude(), aisAidMessage.getLatitudeInDegrees(), aisAidMessage.getLongitudeInDegrees());
                    MapUtils.bearingBetween(locationListener.getLatitude(), locationListener.getLongitude(), aisAidMessage.getLatitudeInDegrees(), aisAidMessage.getLongitudeInDegrees());
                }

                // Same metre-to-nautical-mile test as for vessels, with -1 again passing when the
                // own fix is unknown; an aid beyond 300 nm is removed if present.
                synchronized (offsetMap) {

                    /*MAX RANGE FILTER*/
                    if ((distanceTo / 1852) <= 300) {
                        if (offsetMap.get(aisAidMessage.getMMSI()) == null) {
                            offsetMap.put(aisAidMessage.getMMSI(), new AisVesselModel());
                        }

                        offsetMap.get(aisAidMessage.getMMSI()).setAidData(aisAidMessage.getMMSI(),
                                aisAidMessage.getMessageType(),
                                aisAidMessage.getAidType(),
                                aisAidMessage.getLatitudeInDegrees(),
                                aisAidMessage.getLongitudeInDegrees(),
                                aisAidMessage.getName(),
                                aisAidMessage.getBow(),
                                aisAidMessage.getPort(),
                                aisAidMessage.getStarboard(),
                                aisAidMessage.getStern(),
                                aisAidMessage.getVirtualAidFlag());
                    }
                    else {
                        if (offsetMap.get(aisAidMessage.getMMSI()) != null) {
                            offsetMap.remove(aisAidMessage.getMMSI());
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
