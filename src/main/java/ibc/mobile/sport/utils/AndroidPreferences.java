/*
 * Adapts SharedPreferences to PreferencesFacade. Reads go straight to the stored values, while
 * every put goes into one editor that is created on first use and shared until save() applies it.
 * Writes are not visible to the getters until save is called, and apply updates memory at once and
 * disk in the background.
 */
package ibc.mobile.sport.utils;

import android.content.SharedPreferences;

/**
 * PreferencesFacade sobre SharedPreferences. Los double se guardan como los bits de un long.
 */
public class AndroidPreferences implements PreferencesFacade {

    private final SharedPreferences sharedPreferences;
    /**
     * Holds the pending editor, which is null when there are no unsaved writes.
     */
    private SharedPreferences.Editor editor;

    public AndroidPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    @Override
    public byte getByte(String key, byte defaultValue) {
        // Bytes are stored as ints and the cast keeps only the low 8 bits, so an int 200 stored
        // under the key reads back as -56.
        return (byte) sharedPreferences.getInt(key, defaultValue);
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        // The default goes in as its long bits so that a missing key decodes to the same default.
        // A key stored with putFloat throws ClassCastException here, because SharedPreferences is
        // strictly typed.
        return Double.longBitsToDouble(sharedPreferences.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return sharedPreferences.getFloat(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value);
    }

    @Override
    public void putByte(String key, byte value) {
        edit().putInt(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        // Stores the exact 64 bits, so getDouble returns the same value with no float rounding,
        // e.g. 1.5 becomes 0x3FF8000000000000.
        edit().putLong(key, Double.doubleToLongBits(value));
    }

    @Override
    public void putFloat(String key, float value) {
        edit().putFloat(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        edit().putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        edit().putLong(key, value);
    }

    @Override
    public void putString(String key, String value) {
        edit().putString(key, value);
    }

    /**
     * Nulling the editor after apply means the next put starts a new batch. With nothing pending,
     * save does nothing.
     */
    @Override
    public synchronized void save() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    /**
     * Synchronized with save so that two threads calling put at once create only one editor
     * between them.
     */
    private synchronized SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = sharedPreferences.edit();
        }
        return editor;
    }
}
