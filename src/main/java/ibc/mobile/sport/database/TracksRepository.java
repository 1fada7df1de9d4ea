/*
 * Gives callers one entry point for Room track data: reads return the DAOs' LiveData as is, while
 * inserts are queued to a background executor and never run on the calling thread.
 */
package ibc.mobile.sport.database;

import android.content.Context;

import androidx.lifecycle.LiveData;

import ibc.mobile.sport.room.IbcRoomDatabase;
import ibc.mobile.sport.room.daos.TrackDao;
import ibc.mobile.sport.room.daos.TrackPointDao;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TracksRepository {

    private final TrackDao trackDao;
    private final TrackPointDao trackPointDao;
    /**
     * One worker thread runs queued inserts in submission order, so points queued after their
     * track are written after it.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public TracksRepository(Context context) {
        IbcRoomDatabase db = IbcRoomDatabase.getInstance(context.getApplicationContext());
        trackDao = db.trackDao();
        trackPointDao = db.trackPointDao();
    }

    public LiveData<List<ibc.mobile.sport.room.entities.Track>> getAllTracks() {
        return trackDao.getAllTracks();
    }

    public LiveData<List<ibc.mobile.sport.room.entities.TrackPoint>> getPointsForTrack(int trackId) {
        return trackPointDao.getPointsForTrack(trackId);
    }

    public void insertTrack(ibc.mobile.sport.room.entities.Track track) {
        executor.execute(() -> trackDao.insert(track));
    }

    public void insertTrackPoints(List<ibc.mobile.sport.room.entities.TrackPoint> points) {
        executor.execute(() -> trackPointDao.insertAll(points));
    }
}
