package ibc.mobile.sport.room.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Room entity of a recorded track (same meaning as the columns of the sport.db "track" table).
 */
@Entity(tableName = "track")
public class Track {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    public String name;

    @ColumnInfo(name = "stamp_ini")
    public String stampIni;

    @ColumnInfo(name = "stamp_end")
    public String stampEnd;

    public double length;

    public String color;
}
