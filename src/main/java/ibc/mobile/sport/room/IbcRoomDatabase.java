package ibc.mobile.sport.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import ibc.mobile.sport.room.daos.TrackDao;
import ibc.mobile.sport.room.daos.TrackPointDao;
import ibc.mobile.sport.room.entities.Track;
import ibc.mobile.sport.room.entities.TrackPoint;

/**
 * Room database of tracks. It lives in its own file, apart from the SQLiteOpenHelper's sport.db.
 * Room's annotation processor generates IbcRoomDatabase_Impl and the DAO implementations.
 */
@Database(entities = {Track.class, TrackPoint.class}, version = 1, exportSchema = false)
public abstract class IbcRoomDatabase extends RoomDatabase {

    private static volatile IbcRoomDatabase instance;

    public abstract TrackDao trackDao();

    public abstract TrackPointDao trackPointDao();

    public static IbcRoomDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (IbcRoomDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            IbcRoomDatabase.class, "ibc_room.db").build();
                }
            }
        }
        return instance;
    }
}
