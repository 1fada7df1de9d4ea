/*
 * Reads the points of one track by its id, in _id order, as LiveData that Room refreshes on
 * change. insertAll writes a batch of points in one call.
 */
package ibc.mobile.sport.room.daos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import ibc.mobile.sport.room.entities.TrackPoint;

import java.util.List;

@Dao
public interface TrackPointDao {

    @Query("SELECT * FROM trackpoint WHERE track_id = :trackId ORDER BY _id")
    LiveData<List<TrackPoint>> getPointsForTrack(int trackId);

    @Insert
    void insertAll(List<TrackPoint> points);
}
