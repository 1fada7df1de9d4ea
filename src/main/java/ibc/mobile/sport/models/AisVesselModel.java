package ibc.mobile.sport.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.jhlabs.map.Point2D;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import ibc.mobile.sport.routing.MeetingPoint;
import ibc.mobile.sport.utils.CPACalc;
import ibc.mobile.sport.utils.MapUtils;
import ibc.mobile.sport.utils.Point;
import ibc.mobile.sport.utils.Track;
import ibc.mobile.sport.utils.Vector;

import java.util.HashMap;
import java.util.Map;

import org.mapsforge.core.model.LatLong;

/**
 * One AIS target, whether a ship or an aid to navigation. Static data, voyage data, position data
 * and aid data arrive through separate setters and merge into the same instance. Only a few
 * identity fields survive parceling.
 */
public class AisVesselModel implements Parcelable{
    //Vessel fixed data
    public Integer mmsi;
    public Integer ais_version;
    public Integer imo_number;
    public String call_sign;
    public String vessel_name;
    public Integer ship_type;
    public Integer to_bow;
    public Integer to_port;
    public Integer to_starboard;
    public Integer to_stern;

    //Vessel voyage data
    public Integer fix_type;
    public Integer eta_month;
    public Integer eta_day;
    public Integer eta_hour;
    public Integer eta_minute;
    public Double draught;
    public String destination;
    public Integer terminal_ready;

    //Position
    public String sentence_type;
    public Integer message_type;
    public Integer nav_status;
    public Double rate_of_turn;
    public Double speed;
    public Double accuracy;
    public Double latitude;
    public Double longitude;
    public Double course;
    public Integer heading;
    public Integer time_stamp;
    public Integer maneuver;
    public String spare;
    public Integer raim;
    public Integer radio;


    //AIDS
    public Integer aid_type;
    public Boolean virtual_aid;

    //AUX
    public Double distanceTo;
    public Double bearingTo;

    //CPA
    public Double cpaTime;
    public Double cpaDistance;


    //ROUTING
    public  int starred;
    public  int nearest;
    public  MeetingPoint meetingPoint;

    //Styles
    public final static Map<Integer, VesselStyle> styleMap = new HashMap<>();
    static {
        // Keys cover only 0 and 20 to 99. A ship_type of 1 to 19, above 99 or negative has no
        // entry, so getColor and getIcon use their own fallbacks. The map is static and mutable,
        // so every instance shares it.
        styleMap.put(0,new VesselStyle("#808080","lightgray1_90")); //Not Available (default)
        styleMap.put(20,new VesselStyle("#808080","lightgray1_90")); // Wing in ground (WIG), all ships of this type
        styleMap.put(21,new VesselStyle("#808080","lightgray1_90")); //Wing in ground (WIG), Hazardous category A
        styleMap.put(22,new VesselStyle("#808080","lightgray1_90")); //Wing in ground (WIG), Hazardous category B
        styleMap.put(23,new VesselStyle("#808080","lightgray1_90")); //Wing in ground (WIG), Hazardous category C
        styleMap.put(24,new VesselStyle("#808080","lightgray1_90")); //Wing in ground (WIG), Hazardous category D
        styleMap.put(25,new VesselStyle("#808080","lightgray1_90")); // Wing in ground (WIG), Reserved for future use <--
        styleMap.put(26,new VesselStyle("#808080","lightgray1_90")); // Wing in ground (WIG), Reserved for future use <--
        styleMap.put(27,new VesselStyle("#808080","lightgray1_90")); // Wing in ground (WIG), Reserved for future use <--
        styleMap.put(28,new VesselStyle("#808080","lightgray1_90")); // Wing in ground (WIG), Reserved for future use <--
        styleMap.put(29,new VesselStyle("#808080","lightgray1_90")); // Wing in ground (WIG), Reserved for future use <--
        styleMap.put(30,new VesselStyle("#593511","brown1_90")); //Fishing
        styleMap.put(31,new VesselStyle("#808080","lightgray1_90"));//Towing
        styleMap.put(32,new VesselStyle("#808080","lightgray1_90")); //Towing: length exceeds 200m or breadth exceeds 25m
        styleMap.put(33,new VesselStyle("#808080","lightgray1_90")); //Dredging or underwater ops
        styleMap.put(34,new VesselStyle("#808080","lightgray1_90")); //Diving ops
        styleMap.put(35,new VesselStyle("#808080","lightgray1_90")); //Military ops
        styleMap.put(36,new VesselStyle("#8C008C", "magenta1_90")); //Sailing
        styleMap.put(37,new VesselStyle("#8C008C", "magenta1_90")); //Pleasure Craft
        styleMap.put(38,new VesselStyle("#808080","lightgray1_90")); //Reserved
        styleMap.put(39,new VesselStyle("#808080","lightgray1_90")); //Reserved
        styleMap.put(40,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), all ships of this type
        styleMap.put(41,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), Hazardous category A
        styleMap.put(42,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), Hazardous category B
        styleMap.put(43,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), Hazardous category C
        styleMap.put(44,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), Hazardous category D
        styleMap.put(45,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), Reserved for future use <--
        styleMap.put(46,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), Reserved for future use <--
        styleMap.put(47,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), Reserved for future use <--
        styleMap.put(48,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), Reserved for future use <--
        styleMap.put(49,new VesselStyle("#8A8A00", "yellow1_90")); //High speed craft (HSC), Reserved for future use <--
        styleMap.put(50,new VesselStyle("#006666", "cyan1_90")); //Pilot Vessel
        styleMap.put(51,new VesselStyle("#808080","lightgray1_90")); //Search and Rescue vessel
        styleMap.put(52,new VesselStyle("#006666", "cyan1_90")); //Tug
        styleMap.put(53,new VesselStyle("#808080","lightgray1_90")); //Port Tender
        styleMap.put(54,new VesselStyle("#808080","lightgray1_90")); //Anti-pollution equipment
        styleMap.put(55,new VesselStyle("#808080","lightgray1_90")); //Law Enforcement
        styleMap.put(56,new VesselStyle("#808080","lightgray1_90")); //Spare - Local Vessel
        styleMap.put(57,new VesselStyle("#808080","lightgray1_90")); //Spare - Local Vessel
        styleMap.put(58,new VesselStyle("#808080","lightgray1_90")); //Medical Transport
        styleMap.put(59,new VesselStyle("#808080","lightgray1_90")); //Noncombatant ship according to RR Resolution No. 18
        styleMap.put(60,new VesselStyle("#0000FF","blue1_90")); //Passenger, all ships of this type
        styleMap.put(61,new VesselStyle("#0000FF","blue1_90")); //Passenger, Hazardous category A
        styleMap.put(62,new VesselStyle("#0000FF","blue1_90")); //Passenger, Hazardous category B
        styleMap.put(63,new VesselStyle("#0000FF","blue1_90")); //Passenger, Hazardous category C
        styleMap.put(64,new VesselStyle("#0000FF","blue1_90")); //Passenger, Hazardous category D
        styleMap.put(65,new VesselStyle("#0000FF","blue1_90")); //Passenger, Reserved for future use <--
        styleMap.put(66,new VesselStyle("#0000FF","blue1_90")); //Passenger, Reserved for future use <--
        styleMap.put(67,new VesselStyle("#0000FF","blue1_90")); //Passenger, Reserved for future use <--
        styleMap.put(68,new VesselStyle("#0000FF","blue1_90")); //Passenger, Reserved for future use <--
        styleMap.put(69,new VesselStyle("#0000FF","blue1_90")); //Passenger, No additional information
        styleMap.put(70,new VesselStyle("#808080","lightgray1_90")); //Cargo, all ships of this type
        styleMap.put(71,new VesselStyle("#808080","lightgray1_90")); //Cargo, Hazardous category A
        styleMap.put(72,new VesselStyle("#808080","lightgray1_90")); //Cargo, Hazardous category B
        styleMap.put(73,new VesselStyle("#808080","lightgray1_90")); //Cargo, Hazardous category C
        styleMap.put(74,new VesselStyle("#808080","lightgray1_90")); //Cargo, Hazardous category D
        styleMap.put(75,new VesselStyle("#808080","lightgray1_90")); //Cargo, Reserved for future use <--
        styleMap.put(76,new VesselStyle("#808080","lightgray1_90")); //Cargo, Reserved for future use <--
        styleMap.put(77,new VesselStyle("#808080","lightgray1_90")); //Cargo, Reserved for future use <--
        styleMap.put(78,new VesselStyle("#808080","lightgray1_90")); //Cargo, Reserved for future use <--
        styleMap.put(79,new VesselStyle("#808080","lightgray1_90")); //Cargo, No additional information
        styleMap.put(80,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, all ships of this type
        styleMap.put(81,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, Hazardous category A
        styleMap.put(82,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, Hazardous category B
        styleMap.put(83,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, Hazardous category C
        styleMap.put(84,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, Hazardous category D
        styleMap.put(85,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, Reserved for future use <--
        styleMap.put(86,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, Reserved for future use <--
        styleMap.put(87,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, Reserved for future use <--
        styleMap.put(88,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, Reserved for future use <--
        styleMap.put(89,new VesselStyle("#6B1DAE", "red1_90")); //TANKER, No additional information
        styleMap.put(90,new VesselStyle("#808080","lightgray1_90")); //Other Type, all ships of this type
        styleMap.put(91,new VesselStyle("#808080","lightgray1_90")); //Other Type, Hazardous category A
        styleMap.put(92,new VesselStyle("#808080","lightgray1_90")); //Other Type, Hazardous category B
        styleMap.put(93,new VesselStyle("#808080","lightgray1_90")); //Other Type, Hazardous category C
        styleMap.put(94,new VesselStyle("#808080","lightgray1_90")); //Other Type, Hazardous category D
        styleMap.put(95,new VesselStyle("#808080","lightgray1_90")); //Other Type, Reserved for future use <--
        styleMap.put(96,new VesselStyle("#808080","lightgray1_90")); //Other Type, Reserved for future use <--
        styleMap.put(97,new VesselStyle("#808080","lightgray1_90")); //Other Type, Reserved for future use <--
        styleMap.put(98,new VesselStyle("#808080","lightgray1_90")); //Other Type, Reserved for future use <--
        styleMap.put(99,new VesselStyle("#808080","lightgray1_90")); //Other Type, No additional information
    }

    //Parcelable Constructor
    public AisVesselModel(){
        //Vessel fixed data
        mmsi = -1;
        ais_version = -1;
        imo_number = -1;
        call_sign = "N/D";
        vessel_name = "";
        // to_bow, to_port, to_starboard and to_stern get no default and stay null until one of the
        // setters fills them.
        ship_type = -1;
        call_sign = "";

        //Vessel voyage data
        fix_type = -1;
        eta_month = -1;
        eta_day = -1;
        eta_hour = -1;
        eta_minute = -1;
        draught = 0.0;
        destination = "N/D";
        terminal_ready = -1;

        //Position
        sentence_type = "N/D";
        message_type = 0;
        nav_status = -1;
        rate_of_turn = 128.0; //DEG/S
        speed = 0.0; //KNOTS
        accuracy = 0.0;
        // Latitude 91 and longitude 181 are outside the valid range and mark "no position yet".
        // updateCPA skips the calculation while either value is still here.
        latitude = 91.0;
        longitude = 181.0;
        course = 0.0; //DEG
        // 511 lies outside 0 to 359 and marks the heading as unknown rather than a real direction.
        heading = 511; //DEGREES
        time_stamp = -1;
        maneuver = -1;
        spare = "N/D";
        raim = -1;
        radio = -1;

        //AIDS
        aid_type = 0; //Type of aid to navigation that is depicted
        virtual_aid = false; //Whether the AtoN is virtual or not

        //AUX
        this.distanceTo = Double.MAX_VALUE; //METERS
        // MAX_VALUE means not yet known. Any real distance or bearing compares smaller.
        this.bearingTo = Double.MAX_VALUE; //DEGREES

        //CPA
        this.cpaTime = Double.MAX_VALUE;
        // Both CPA values stay at MAX_VALUE until updateCPA runs with a valid target position, and
        // they keep their last result whenever that check fails.
        this.cpaDistance = Double.MAX_VALUE;

        //ROUTING
        this.starred = 0;
        this.nearest = 0;
        // Routing fields start cleared. starred and nearest are plain ints used as flags.
        this.meetingPoint = null;
    }

    /**
     * Replaces all static and voyage fields, including with nulls. Position, aid and CPA fields
     * are left untouched.
     */
    public void setVesselData(Integer mmsi_ , Integer ais_version_, Integer imo_number_, String call_sign_, String vessel_name_, Integer ship_type_, Integer to_bow_, Integer to_port_, Integer to_starboard_, Integer to_stern_, Integer fix_type_, Integer eta_month_, Integer eta_day_, Integer eta_hour_, Integer eta_minute_, Double draught_, String destination_, Integer terminal_ready_){
        //Vessel fixed data
        this.mmsi = mmsi_;
        this.ais_version = ais_version_;
        this.imo_number = imo_number_;
        this.call_sign = call_sign_;
        this.vessel_name = vessel_name_;
        this.ship_type = ship_type_;
        this.to_bow = to_bow_;
        this.to_port = to_port_;
        this.to_starboard = to_starboard_;
        this.to_stern = to_stern_;

        //Vessel voyage data
        this.fix_type = fix_type_;
        this.eta_month = eta_month_;
        this.eta_day = eta_day_;
        this.eta_hour = eta_hour_;
        this.eta_minute = eta_minute_;
        this.draught = draught_;
        this.destination = destination_;
        this.terminal_ready = terminal_ready_;
    }

    /**
     * Shorter overload for the static data. ais_version, imo_number and all voyage fields keep
     * their previous values.
     */
    public void setVesselData(Integer mmsi_ , String call_sign_, String vessel_name_, Integer ship_type_, Integer to_bow_, Integer to_port_, Integer to_starboard_, Integer to_stern_){
        //Vessel fixed data
        this.mmsi = mmsi_;
        this.call_sign = call_sign_;
        this.vessel_name = vessel_name_;
        this.ship_type = ship_type_;
        this.to_bow = to_bow_;
        this.to_port = to_port_;
        this.to_starboard = to_starboard_;
        this.to_stern = to_stern_;
    }
    /**
     * Overwrites only the position fields plus distanceTo and bearingTo. Those two are taken as
     * given, not computed here. The CPA fields are not touched, so updateCPA has to be called
     * afterwards to refresh them.
     */
    public void setPositionData(Integer mmsi_ , String sentence_type_, Integer nav_status_, Double rate_of_turn_, Double speed_, Double accuracy_, Double latitude_, Double longitude_, Double course_, Integer heading_, Integer time_stamp_, Integer maneuver_, String spare_, Integer raim_, Integer radio_,Double distanceTo, Double bearingTo, double selfSpeed, double selfBearing) {
        //Vessel fixed data
        this.mmsi = mmsi_ ;

        //Vessel position data
        this.sentence_type = sentence_type_;
        this.nav_status = nav_status_;
        this.rate_of_turn = rate_of_turn_;
        this.speed = speed_;
        this.accuracy = accuracy_;
        this.latitude = latitude_;
        this.longitude = longitude_;
        this.course = course_;
        this.heading = heading_;
        this.time_stamp = time_stamp_;
        this.maneuver = maneuver_;
        this.spare = spare_;
        this.raim = raim_;
        this.radio = radio_;
        this.distanceTo = distanceTo;
        this.bearingTo = bearingTo;
    }

    /**
     * Aid data carries no speed or course. Those fields keep whatever they held before, which is 0
     * on a fresh instance, so updateCPA treats a fresh aid as stationary.
     */
    public void setAidData(Integer mmsi_,Integer message_type_, Integer aid_type_,Double latitude_, Double longitude_, String vessel_name_, Integer to_bow_, Integer to_port_, Integer to_starboard_, Integer to_stern_, Boolean virtual_aid_) {
        //Vessel fixed data
        this.mmsi = mmsi_ ;

        //Vessel position data
        this.message_type = message_type_;
        this.latitude = latitude_;
        this.longitude = longitude_;
        this.aid_type = aid_type_;
        this.to_bow = to_bow_;
        this.to_port = to_port_;
        this.to_starboard = to_starboard_;
        this.to_stern = to_stern_;
        this.virtual_aid = virtual_aid_;

        //AUX Data
        this.vessel_name = vessel_name_;
    }

    /**
     * Computes the closest point of approach between this vessel and the own ship. It only writes
     * cpaTime and cpaDistance, and only when this vessel has a position.
     */
    public void updateCPA(double selfLat, double selfLon, float selfBearing, double selfSpeed){

        if(latitude != 91.0 && longitude != 181.0 && !(latitude == 91.0) && !(longitude == 181.0)){
            //Destination points after one second at current speed (knots to meters per second)
            LatLong selfDestLatLong = MapUtils.getDestinationPoint(new LatLong(selfLat, selfLon), selfBearing, ((selfSpeed * 1852) / 60) / 60);
            // A null speed counts as 0. Example: 10 knots is 10 * 1852 / 3600, about 5.14 m moved
            // along course in one second.
            LatLong vesselDestLatLong = MapUtils.getDestinationPoint(new LatLong(latitude, longitude), course, (((speed!=null) ? speed : 0) * 1852 / 60) / 60);

            // Positions are projected onto a plane so each one-second move becomes a simple x/y
            // difference.
            Projection projection = ProjectionFactory.getNamedPROJ4CoordinateSystem("epsg:22196");

            // transform takes (longitude, latitude) as (x, y), so the order here is reversed from
            // LatLong.
            Point2D.Double vesselPoint = projection.transform(new Point2D.Double(longitude, latitude), new Point2D.Double(0.0,0.0));
            Point2D.Double vesselDestPoint = projection.transform(new Point2D.Double(vesselDestLatLong.longitude, vesselDestLatLong.latitude), new Point2D.Double(0.0,0.0));

            //Self
            Point2D.Double selfPoint = projection.transform(new Point2D.Double(selfLon, selfLat), new Point2D.Double(0.0,0.0));
            Point2D.Double selfDestPoint = projection.transform(new Point2D.Double(selfDestLatLong.longitude, selfDestLatLong.latitude), new Point2D.Double(0.0,0.0));

            // Each velocity vector is the projected one-second displacement. Casting to float
            // loses precision on large projected coordinates.
            Vector selfV = new Vector((float)(selfDestPoint.x - selfPoint.x),(float)(selfDestPoint.y - selfPoint.y));
            Vector vesselV = new Vector((float)(vesselDestPoint.x - vesselPoint.x),(float)(vesselDestPoint.y - vesselPoint.y));

            Track selfTrack = new Track(new Point((float)selfPoint.x, (float)selfPoint.y), selfV);
            Track vesselTrack = new Track(new Point((float)vesselPoint.x, (float)vesselPoint.y), vesselV);

            // Both tracks use the same one-second step, so the relative motion fed to CPACalc
            // stays consistent between the two ships.
            cpaTime = (double)CPACalc.cpa_time(selfTrack, vesselTrack);
            cpaDistance = (double)CPACalc.cpa_distance(selfTrack, vesselTrack);
        }

    }

    /**
     * Ship types missing from styleMap, and a null type, give black.
     */
    public String getColor(){
        if(this.ship_type != null && styleMap.get(this.ship_type) != null){
            return styleMap.get(this.ship_type).color;
        } else {
            return "#000000";
        }
    }

    /**
     * Navigation status is checked before ship type, so statuses 1, 5, 6 and 7 override the type
     * style.
     */
    public String getIcon(){
        //If moored icon is white
        if(nav_status != null && (nav_status.equals(1) || nav_status.equals(5) || nav_status.equals(6) || nav_status.equals(7))){
            return "white0"; //Moored or anchor sets white icon on map
        } else {
            if(this.ship_type != null && styleMap.get(this.ship_type) != null){
            return styleMap.get(this.ship_type).icon;
            } else {
            // The icon falls back to gray for unknown types while getColor falls back to black, so
            // icon and colour can disagree.
            return "lightgray1_90";
            }
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these four fields are parceled, and createFromParcel must read them in the same
        // order. writeInt unboxes, so all three Integers must be non-null here.
        dest.writeInt(this.mmsi);
        dest.writeInt(this.ais_version);
        dest.writeInt(this.imo_number);
        dest.writeString(vessel_name);
    }

    public static final Parcelable.Creator<AisVesselModel> CREATOR = new Parcelable.Creator<AisVesselModel>() {
        public AisVesselModel createFromParcel(Parcel in) {
            // Starts from the no-arg constructor, so every field that is not read back holds its
            // sentinel default: no position, unknown heading, MAX_VALUE for CPA.
            AisVesselModel vessel = new AisVesselModel();
            vessel.mmsi = in.readInt();
            vessel.ais_version = in.readInt();
            vessel.imo_number = in.readInt();
            vessel.vessel_name = in.readString();
            return vessel;
        }

        public AisVesselModel[] newArray(int size) {
            return new AisVesselModel[size];
        } };
}
