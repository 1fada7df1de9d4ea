package ibc.mobile.sport.host;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * A sound pool as on a phone (robolectric.properties): each clip loaded finishes loading a moment later, and each
 * clip played is told in the host's log ("sound: beep7"), where Robolectric's own pool never finishes a load.
 */
@Implements(SoundPool.class)
public class PhoneSoundPool extends ShadowSoundPool {

    private final SparseArray<String> names = new SparseArray<>();

    @Implementation
    @Override
    protected int load(Context context, int resId, int priority) {
        int id = super.load(context, resId, priority);
        names.put(id, context.getResources().getResourceEntryName(resId));
        new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
        return id;
    }

    @Implementation
    @Override
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
        Phone.note("sound: " + names.get(soundId));
        return super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerIId);
    }
}
