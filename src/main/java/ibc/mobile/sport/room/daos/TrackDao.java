/*
 * Room DAO for the track table: watches all tracks in id order and inserts one track.
 */
package ibc.mobile.sport.room.daos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import ibc.mobile.sport.room.entities.Track;

import java.util.List;

@Dao
public interface TrackDao {

    @Query("SELECT * FROM track ORDER BY _id")
    LiveData<List<Track>> getAllTracks();

    @Insert
    void insert(Track track);
}
