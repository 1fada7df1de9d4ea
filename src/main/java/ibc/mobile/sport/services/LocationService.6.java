package ibc.mobile.sport.services;
import android.app.Service;
import android.content.ContentValues;
import android.database.Cursor;
import ibc.mobile.sport.Interfaces.OnMarineListener;
import ibc.mobile.sport.database.IbcProvider;
import ibc.mobile.sport.models.AisVesselModel;
import ibc.mobile.sport.parsers.NmeaLocationListener;
import ibc.mobile.sport.pojo.AisPosition;
import ibc.mobile.sport.pojo.AisStatic;
import ibc.mobile.sport.utils.MapUtils;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.message.AISMessage05;
import net.sf.marineapi.ais.message.AISMessage21;
import net.sf.marineapi.ais.message.AISMessage24;
import net.sf.marineapi.ais.message.AISPositionReport;
import net.sf.marineapi.ais.message.AISPositionReportB;
import net.sf.marineapi.nmea.sentence.PositionSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.ROTSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.VTGSentence;
import net.sf.marineapi.nmea.util.Position;

/**
 * Gathers own-ship data from NMEA sentences and AIS messages, and keeps other vessels and aids to
 * navigation in aisMap keyed by MMSI. Latitude 91 and longitude 181 lie outside the valid ranges
 * and mean "no position".
 */
public class LocationService extends Service implements OnMarineListener, OnlineAisManager.OnlineAisListener,
        NmeaLocationListener {
    /**
     * Static, so every instance shares one monitor for the latitude accessors.
     */
    private static final Object lock = new Object();
    private static Integer mmsi = LocationService.MMSI_NO_DISPONIBLE;

    private AisSimulatorManager aisSimulatorManager;
    private double latitude;
    private double longitude;
    public ConcurrentHashMap<Integer, AisVesselModel> aisMap;

    @Override
    public void onNmeaSentence(Sentence sentence) {
        String type = sentence.getSentenceId();

        try {

            // Only these three sentence ids are cast to PositionSentence; any other id skips the
            // position update.
            if ("GLL".equals(type) || "GGA".equals(type)
                    || "RMC".equals(type)) {
                PositionSentence posSentence = (PositionSentence) sentence;
                // A 0,0 position throws below, which skips every later step for this sentence,
                // including handleLocationUpdate.
                Position gpsPosition = posSentence.getPosition();

                // Reject a 0,0 fix
                if (gpsPosition.getLatitude() == 0.0 && gpsPosition.getLongitude() == 0.0)
                    throw new Exception("Invalid Position");

                // Distance and bearing from the previous fix (results not used)
                if (this.latitude != 91 && this.longitude != 181) {
                    if (latitude != gpsPosition.getLatitude()
                            || longitude != gpsPosition.getLongitude()) {

                        MapUtils.distanceBetween(latitude, longitude,
                                gpsPosition.getLatitude(), gpsPosition.getLongitude());
                        MapUtils.bearingBetween(latitude, longitude,
                                gpsPosition.getLatitude(), gpsPosition.getLongitude());
                    }

                }

                setLatitude(gpsPosition.getLatitude());
                setLongitude(gpsPosition.getLongitude());
                setDateTime(new Date());
            }

            if ("RMC".equals(type) || "VTG".equals(type)) {

                if ("RMC".equals(type)) {
                    RMCSentence rmcSentence = (RMCSentence) sentence;
                    // The round trip through a string turns the double course into a float.
                    setBearing(Float.parseFloat(Double.toString(rmcSentence.getCourse())));
                } else if ("VTG".equals(type)) {
                    VTGSentence vtgSentence = (VTGSentence) sentence;
                    setBearing(Float.parseFloat(Double.toString(vtgSentence.getTrueCourse())));
                }

            }

            // Accuracy, and the heading below, are reset on every sentence whatever its type.
            setAccuracy((float) 0.0);

            if ("RMC".equals(type)) {
                RMCSentence rmcSentence = (RMCSentence) sentence;
                setSpeed(rmcSentence.getSpeed());
            }

            // 511 es el rumbo no disponible
            setHeading(511);
            if ("ROT".equals(type)) {
                ROTSentence rotSentence = (ROTSentence) sentence;
                setRotP(rotSentence.getRateOfTurn());
            }

            // Hemisphere follows the stored position: a negative latitude gives "SOUTH", zero or
            // positive gives "NORTH", and no position gives "".
            if (getLatitude() != 91) {
                setLatH(getLatitude() < 0 ? "SOUTH" : "NORTH");
            } else {
                setLatH("");
            }

            if (getLongitude() != 181) {
                setLonH(getLongitude() < 0 ? "WEST" : "EAST");
            } else {
                setLonH("");
            }

            // Every sentence clears the dimensions; only a static message for the own MMSI fills
            // them again.
            setDimensions(new double[]{});

            handleLocationUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPositionReceived(AisPosition aisPosition) {
        // This check runs before the try, so an unparsable latitude or longitude throws out of
        // this method.
        if (Double.parseDouble(aisPosition.getLatitude()) == 91 || Double.parseDouble(aisPosition.getLongitude()) == 181)
            return;

        float bearingTo = -1;
        double distanceTo = -1;

        try {
            // Without an own position, distance and bearing stay at -1.
            if (getLatitude() != 91 && getLongitude() != 181) {
                distanceTo = MapUtils.distanceBetween(getLatitude(), getLongitude(),
                        Double.parseDouble(aisPosition.getLatitude()),
                        Double.parseDouble(aisPosition.getLongitude()));
                bearingTo = MapUtils.bearingBetween(getLatitude(), getLongitude(),
                        Double.parseDouble(aisPosition.getLatitude()),
                        Double.parseDouble(aisPosition.getLongitude()));

            }

            // The ConcurrentHashMap alone would not make the check, put and update one step; every
            // writer locks aisMap for that.
            synchronized (aisMap) {

                if (aisMap.get(aisPosition.getMmsi()) == null) {
                    aisMap.put(aisPosition.getMmsi(), new AisVesselModel());
                }

                // The arguments are parsed after the put above, so a parse failure leaves an empty
                // AisVesselModel in the map. A null rate of turn becomes 0 and a null maneuver
                // indicator -1.
                aisMap.get(aisPosition.getMmsi()).setPositionData(
                        aisPosition.getMmsi(), aisPosition.getMessageType().toString(),
                        aisPosition.getNavStatus(),
                        aisPosition.getRot() != null ? Double.parseDouble(aisPosition.getRot()) : (double) 0.0,
                        Double.parseDouble(aisPosition.getSog()),
                        (double) aisPosition.getAccuracy(),
                        Double.parseDouble(aisPosition.getLatitude()),
                        Double.parseDouble(aisPosition.getLongitude()),
                        Double.parseDouble(aisPosition.getCog()),
                        Integer.parseInt(aisPosition.getHdg()), aisPosition.getTimestamp(),
                        aisPosition.getManeuverIndicator() != null ? aisPosition.getManeuverIndicator() : -1,
                        "", 0, -1, distanceTo, (double) bearingTo, getSpeed(), getBearing());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStaticReceived(AisStatic aisStatic) {
        try {
            synchronized (aisMap) {
                if (aisMap.get(aisStatic.getMmsi()) == null)
                    aisMap.put(aisStatic.getMmsi(), new AisVesselModel());

                aisMap.get(aisStatic.getMmsi()).setVesselData(
                        aisStatic.getMmsi(), -1, aisStatic.getImoNum(),
                        aisStatic.getCallsign(), aisStatic.getName(),
                        aisStatic.getShipType(), aisStatic.getToBow(),
                        aisStatic.getToPort(), aisStatic.getToStarboard(),
                        aisStatic.getToStern(), aisStatic.getFixType(),
                        aisStatic.getEtaMonth(), aisStatic.getEtaDay(),
                        aisStatic.getEtaHour(), aisStatic.getEtaMinute(),
                        Double.parseDouble(aisStatic.getDraught()),
                        aisStatic.getDestination(), 0);
            }

            // Only a static report for the own MMSI changes the own name and dimensions, stored in
            // the order bow, port, starboard, stern.
            if (mmsi.equals(aisStatic.getMmsi())) {
                setVesselName(aisStatic.getName());
                setDimensions(new double[]{
                        Double.parseDouble(Integer.toString(aisStatic.getToBow())),
                        Double.parseDouble(Integer.toString(aisStatic.getToPort())),
                        Double.parseDouble(Integer.toString(aisStatic.getToStarboard())),
                        Double.parseDouble(Integer.toString(aisStatic.getToStern()))});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAisMessage(String packetType, AISMessage msg) {
        // Types 1-3 and 18-19 carry positions, 5 and 24 static data, 21 an aid to navigation;
        // every other type is dropped.
        if (msg.getMessageType() == 1 || msg.getMessageType() == 2
                || msg.getMessageType() == 3 || msg.getMessageType() == 18
                || msg.getMessageType() == 19) {
            // packetType "VDO" gives "!AIVDO" (own ship) and "VDM" gives "!AIVDM" (other vessels);
            // any other value is ignored by onAisPositionMessage.
            onAisPositionMessage("!AI" + packetType, msg);
        } else if (msg.getMessageType() == 5 || msg.getMessageType() == 24) {
            onAisStaticMessage(msg);
        } else if (msg.getMessageType() == 21) {
            onAisAidMessage(msg);
        }
    }

    public void onAisPositionMessage(String type, AISMessage msg) {

        if (type.equals("!AIVDO") || type.equals("!AIVDM")) {
            AISPositionReportB aisPositionB = (AISPositionReportB) msg;

            if (aisPositionB.getLatitudeInDegrees() == 91 || aisPositionB.getLongitudeInDegrees() == 181)
                return;

            float bearingTo = -1;
            double distanceTo = -1;

            try {
                if (getLatitude() != 91 && getLongitude() != 181) {
                    distanceTo = MapUtils.distanceBetween(getLatitude(), getLongitude(),
                            aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());
                    bearingTo = MapUtils.bearingBetween(getLatitude(), getLongitude(),
                            aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());

                }

                synchronized (aisMap) {
                    // 60 millas
                    double distance = distanceTo / 1852;
                    // Dividing by 1852 turns metres into nautical miles, e.g. 111120 m gives 60.0.
                    // With no own position distanceTo is -1, the quotient is negative, and the
                    // target is always kept.
                    if (distance <= 60) {
                        if ((aisMap.get(aisPositionB.getMMSI()) == null))
                            aisMap.put(aisPositionB.getMMSI(), new AisVesselModel());

                        Integer maneuver = -1;
                        Integer navStatus = -1;
                        // 128 is the rate-of-turn value treated as "not available" (see the
                        // own-ship check below); class B reports keep it, with -1 for maneuver and
                        // status.
                        Double rateOfTurn = 128.0;
                        if (msg.getMessageType() == 1 || msg.getMessageType() == 2
                                || msg.getMessageType() == 3) {
                            AISPositionReport aisPositionA = (AISPositionReport) msg;
                            maneuver = aisPositionA.getManouverIndicator();
                            navStatus = aisPositionA.getNavigationalStatus();
                            rateOfTurn = aisPositionA.getRateOfTurn();
                        }

                        aisMap.get(aisPositionB.getMMSI()).setPositionData(
                                aisPositionB.getMMSI(), type, navStatus, rateOfTurn,
                                aisPositionB.getSpeedOverGround(), (double) 0,
                                aisPositionB.getLatitudeInDegrees(),
                                aisPositionB.getLongitudeInDegrees(),
                                aisPositionB.getCourseOverGround(),
                                aisPositionB.getTrueHeading(),
                                aisPositionB.getTimeStamp(), maneuver, "", 0, -1,
                                distanceTo, Double.valueOf(bearingTo), getSpeed(), getBearing());
                    } else {
                        // A vessel beyond 60 nm is removed from the map, not only left unchanged.
                        if (aisMap.get(aisPositionB.getMMSI()) != null)
                            aisMap.remove(aisPositionB.getMMSI());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // This runs outside the try, so own-ship data is still updated when the map step above
            // failed.
            if (type.equals("!AIVDO")) {
                // Distance and bearing from the previous fix (results not used)
                if (latitude != 91 && longitude != 181) {
                    if (latitude != aisPositionB.getLatitudeInDegrees()
                            || longitude != aisPositionB.getLongitudeInDegrees()) {

                        MapUtils.distanceBetween(latitude, longitude,
                                aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());
                        MapUtils.bearingBetween(latitude, longitude,
                                aisPositionB.getLatitudeInDegrees(), aisPositionB.getLongitudeInDegrees());
                    }

                }

                setLatitude(aisPositionB.getLatitudeInDegrees());
                setLongitude(aisPositionB.getLongitudeInDegrees());
                setBearing((float) aisPositionB.getCourseOverGround());
                setHeading(aisPositionB.getTrueHeading());
                setAccuracy((float) 0.0);
                setSpeed(aisPositionB.getSpeedOverGround());
                // -99999 marks the rate of turn as unknown; it is replaced only by a class A
                // report whose value is not 128.
                setRot(-99999);
                if (msg.getMessageType() == 1 || msg.getMessageType() == 2
                        || msg.getMessageType() == 3) {
                    Double encRot = ((AISPositionReport) msg).getRateOfTurn();
                    if (!encRot.equals(128.0))
                        setRot(((AISPositionReport) msg).getRateOfTurn());
                }

                setMmsi(aisPositionB.getMMSI());
                // Mode 6 takes the timestamp from aisSimulatorManager instead of the device clock.
                if (getGpsMode() == 6) {
                    setDateTime(aisSimulatorManager.getTimeDate());
                } else {
                    setDateTime(new Date());
                }

                if (getLatitude() != 91) {
                    setLatH(aisPositionB.getLatitudeInDegrees() < 0 ? "SOUTH" : "NORTH");
                } else {
                    setLatH("");
                }

                if (getLongitude() != 181) {
                    setLonH(aisPositionB.getLongitudeInDegrees() < 0 ? "WEST" : "EAST");
                } else {
                    setLonH("");
                }

                handleLocationUpdate();
            } else if (type.equals("!AIVDM")) {
                // Other vessels are reported here even when they are beyond 60 nm and were removed
                // from the map.
                handleAisUpdate(aisPositionB.getMMSI(),
                        aisPositionB.getLatitudeInDegrees(),
                        aisPositionB.getLongitudeInDegrees(),
                        aisPositionB.getSpeedOverGround(),
                        aisPositionB.getCourseOverGround());
            }
        }
    }

    public void onAisAidMessage(AISMessage msg) {
        AISMessage21 aisAidMessage = (AISMessage21) msg;
        if (aisAidMessage.getLatitudeInDegrees() == 91 || aisAidMessage.getLongitudeInDegrees() == 181)
            return;

        try {
            double distanceTo = -1;
            if (getLatitude() != 91 && getLongitude() != 181) {
                distanceTo = MapUtils.distanceBetween(getLatitude(), getLongitude(),
                        aisAidMessage.getLatitudeInDegrees(), aisAidMessage.getLongitudeInDegrees());
                MapUtils.bearingBetween(getLatitude(), getLongitude(),
                        aisAidMessage.getLatitudeInDegrees(), aisAidMessage.getLongitudeInDegrees());
            }
            synchronized (aisMap) {
                // 300 millas
                double distance = distanceTo / 1852;
                // Aids are kept up to 300 nm, e.g. 555600 m gives 300.0. The bearing computed
                // above is not stored.
                if (distance <= 300) {
                    if ((aisMap.get(aisAidMessage.getMMSI()) == null))
                        aisMap.put(aisAidMessage.getMMSI(), new AisVesselModel());

                    aisMap.get(aisAidMessage.getMMSI()).setAidData(
                            aisAidMessage.getMMSI(),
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

                } else {
                    if (aisMap.get(aisAidMessage.getMMSI()) != null)
                        aisMap.remove(aisAidMessage.getMMSI());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onAisStaticMessage(AISMessage msg) {
        try {
            boolean insert = false;
            // Existence is checked first so that each MMSI gets one row, inserted once and updated
            // afterwards.
            Cursor existCursor = getContentResolver().query(IbcProvider.AISVESSEL_URI,
                    new String[]{"mmsi"}, "mmsi = ?",
                    new String[]{Integer.toString(msg.getMMSI())}, null);
            // A null cursor counts as "absent", so the row is inserted.
            if (existCursor == null || existCursor.getCount() <= 0) {
                insert = true;
            }
            if (existCursor != null) {
                existCursor.close();
            }

            ContentValues values = new ContentValues();
            values.put("mmsi", msg.getMMSI());
            values.put("repeat_indicator", msg.getRepeatIndicator());
            values.put("message_type", msg.getMessageType());

            synchronized (aisMap) {
                if (aisMap.get(msg.getMMSI()) == null)
                    aisMap.put(msg.getMMSI(), new AisVesselModel());

                Integer version = -1;
                Integer imoNumber = -1;
                Integer fixType = -1;
                Integer etaMonth = -1;
                Integer etaDay = -1;
                Integer etaHour = -1;
                Integer etaMinute = -1;
                Double draught = 0.0;
                String destination = "";
                Integer dte = -1;

                // Fields that type 24 does not carry keep these defaults: -1, a draught of 0.0 and
                // an empty destination.
                if (msg.getMessageType() == 5) { //Class A
                    AISMessage05 aisStatic = (AISMessage05) msg;

                    version = aisStatic.getAISVersionIndicator();
                    imoNumber = aisStatic.getIMONumber();
                    fixType = aisStatic.getTypeOfEPFD();
                    etaMonth = aisStatic.getETAMonth();
                    etaDay = aisStatic.getETADay();
                    etaHour = aisStatic.getETAHour();
                    etaMinute = aisStatic.getETAMinute();
                    draught = aisStatic.getMaximumDraught();
                    destination = aisStatic.getDestination();
                    dte = aisStatic.isDteReady() ? 1 : 0;

                    aisMap.get(msg.getMMSI()).setVesselData(
                            msg.getMMSI(), version, imoNumber,
                            aisStatic.getCallSign(), aisStatic.getName(),
                            aisStatic.getTypeOfShipAndCargoType(),
                            aisStatic.getBow(), aisStatic.getPort(),
                            aisStatic.getStarboard(), aisStatic.getStern(),
                            fixType, etaMonth, etaDay, etaHour, etaMinute,
                            draught, destination, dte);

                    values.put("ship_type",
                            aisStatic.getTypeOfShipAndCargoType());
                    values.put("name", aisStatic.getName());
                    values.put("callsign", aisStatic.getCallSign());
                    values.put("bow", aisStatic.getBow());
                    values.put("port", aisStatic.getPort());
                    values.put("starboard", aisStatic.getStarboard());
                    values.put("stern", aisStatic.getStern());
                    values.put("draught", aisStatic.getMaximumDraught());

                } else if (msg.getMessageType() == 24) {
                    AISMessage24 aisStatic = (AISMessage24) msg;
                    aisMap.get(msg.getMMSI()).setVesselData(msg.getMMSI(),
                            aisStatic.getCallSign(), aisStatic.getName(),
                            aisStatic.getTypeOfShipAndCargoType(), aisStatic.getBow(),
                            aisStatic.getPort(), aisStatic.getStarboard(),
                            aisStatic.getStern());

                    values.put("ship_type",
                            aisStatic.getTypeOfShipAndCargoType());
                    values.put("name", aisStatic.getName());
                    values.put("callsign", aisStatic.getCallSign());
                    values.put("bow", aisStatic.getBow());
                    values.put("port", aisStatic.getPort());
                    values.put("starboard", aisStatic.getStarboard());
                    // Type 24 puts no draught, so an update leaves the stored draught unchanged.
                    values.put("stern", aisStatic.getStern());
                }
            }

            // The map entry is already updated at this point, so a failing insert or update does
            // not undo it.
            if (insert) {
                getContentResolver().insert(IbcProvider.AISVESSEL_URI, values);
            } else {
                getContentResolver().update(IbcProvider.AISVESSEL_URI, values, "mmsi = ?",
                        new String[]{Integer.toString(msg.getMMSI())});
            }

            // Integer.equals with the autoboxed MMSI compares values, not references.
            if (mmsi.equals(msg.getMMSI())) {
                if (msg.getMessageType() == 5) { //Class A
                    AISMessage05 aisStatic = (AISMessage05) msg;
                    setVesselName(aisStatic.getName());
                    setDimensions(new double[]{
                            Double.parseDouble(Integer.toString(aisStatic.getBow())),
                            Double.parseDouble(Integer.toString(aisStatic.getPort())),
                            Double.parseDouble(Integer.toString(aisStatic.getStarboard())),
                            Double.parseDouble(Integer.toString(aisStatic.getStern()))});
                } else if (msg.getMessageType() == 24) {
                    AISMessage24 aisStatic = (AISMessage24) msg;
                    setVesselName(aisStatic.getName());
                    setDimensions(new double[]{
                            Double.parseDouble(Integer.toString(aisStatic.getBow())),
                            Double.parseDouble(Integer.toString(aisStatic.getPort())),
                            Double.parseDouble(Integer.toString(aisStatic.getStarboard())),
                            Double.parseDouble(Integer.toString(aisStatic.getStern()))});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both accessors hold lock, so a double is never seen half-written and a write becomes visible
     * to readers on other threads.
     */
    public void setLatitude(double latitude) {
        synchronized (lock) {
            this.latitude = latitude;
        }
    }

    public double getLatitude() {
        synchronized (lock) {
            return latitude;
        }
    }

}
