/*
 * In debug builds, assertConsistent remembers the first boolean passed for each key in a map
 * shared by all subclasses, and throws a RuntimeException carrying cause if a later call passes
 * the other value; release builds skip the check entirely.
 */
package com.pelvinia.common.preference;

import app.util.Logger2;

import java.util.HashMap;
import java.util.Map;

abstract class PreferenceBase extends PreferenceStore {
    private static Map<String, Boolean> flagByKey = new HashMap<>();

    protected static void assertConsistent(String key, boolean value, String cause) {
        if (!Logger2.isDebuggable()) {
            return;
        }
        Boolean put = flagByKey.get(key);
        if (put == null) {
            flagByKey.put(key, value);
        } else if (put.booleanValue() != value) {
            throw new RuntimeException(cause);
        }
    }
}
