/*
 * Typed key/value storage that hides the concrete preferences backend. Values are read with a
 * fallback default, and writes are staged by the put methods and committed together by save().
 */
package ibc.mobile.sport.utils;

/**
 * Acceso a preferencias guardadas; los cambios quedan pendientes hasta save().
 */
public interface PreferencesFacade {

    boolean getBoolean(String key, boolean defaultValue);

    byte getByte(String key, byte defaultValue);

    double getDouble(String key, double defaultValue);

    float getFloat(String key, float defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    /**
     * UserEmailFetcher passes null as the default here and treats a null result as "not stored
     * yet".
     */
    String getString(String key, String defaultValue);

    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putDouble(String key, double value);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    /**
     * Until this is called, put values are not guaranteed to be persisted, so call it after the
     * last put in a batch.
     */
    void save();
}
