/*
 * Holds keyed parameters in two separate stores. Booleans, ints and strings go into a Bundle, and
 * arbitrary objects go into a map, so a key written to one store cannot be seen through the other.
 */
package app.util;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import java.util.Map;

public class ParamStore {
    private final Bundle bundle = new Bundle();
    private final Map<String, Object> map = new ArrayMap<>();

    /**
     * Returns false when the key is absent or holds a non-boolean value, following
     * Bundle.getBoolean.
     */
    public boolean getBoolean(String key) {
        return bundle.getBoolean(key);
    }

    public void putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
    }

    public void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public void putObject(String key, Object obj) {
        map.put(key, obj);
    }

    public void putString(String key, String value) {
        bundle.putString(key, value);
    }

}
