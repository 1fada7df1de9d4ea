/*
 * One row per recorded point, tied to its track through track_id.
 */
package ibc.mobile.sport.room.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Room entity of one point of a track; removed with its track.
 */
@Entity(tableName = "trackpoint",
        foreignKeys = @ForeignKey(entity = Track.class, parentColumns = "_id", childColumns = "track_id",
                onDelete = ForeignKey.CASCADE),
        indices = @Index("track_id"))
public class TrackPoint {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    /**
     * The foreign key requires track_id to match an existing track _id when a point is inserted,
     * otherwise the insert fails. The index keeps lookups by track_id from scanning the whole
     * table.
     */
    @ColumnInfo(name = "track_id")
    public int trackId;

    public String stamp;

    public double latitude;

    public double longitude;

    public double course;

    public double speed;
}
