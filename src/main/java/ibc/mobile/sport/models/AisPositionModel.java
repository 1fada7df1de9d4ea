/*
 * Holds the fields of one AIS position report as public boxed values. It has no explicit
 * constructor, so `new AisPositionModel()` leaves every field null until the same-named method
 * below fills them. This differs from AisVesselModel, which starts its position fields at set
 * defaults such as latitude 91.0.
 */
package ibc.mobile.sport.models;

public class AisPositionModel {
    public String sentence_type;
    public Integer message_type;
    public Integer repeat_count;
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
    /**
     * Nothing in this class computes distanceTo or bearingTo; whoever fills the model supplies
     * them along with the report.
     */
    public Double distanceTo;
    public Double bearingTo;

    /**
     * This has a void return, so it is an ordinary method, not a constructor. It copies all
     * eighteen arguments over the existing fields, nulls included.
     */
    public void AisPositionModel(String sentence_type, Integer message_type, Integer repeat_count,
                        Integer nav_status,Double rate_of_turn, Double speed, Double accuracy, Double latitude,
                        Double longitude, Double course, Integer heading, Integer time_stamp, Integer maneuver,
                        String spare, Integer raim, Integer radio, Double distanceTo, Double bearingTo)
    {
        this.sentence_type = sentence_type;
        this.message_type = message_type;
        this.repeat_count = repeat_count;
        this.nav_status = nav_status;
        this.rate_of_turn = rate_of_turn;
        this.speed = speed;
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        this.heading = heading;
        this.time_stamp = time_stamp;
        this.maneuver = maneuver;
        this.spare = spare;
        this.raim = raim;
        this.radio = radio;
        this.distanceTo = distanceTo;
        this.bearingTo = bearingTo;
    }
}
