package com.pelvinia.common.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dalralio.slots.AppTestBase;

import org.junit.Test;

public class PreferenceTest extends AppTestBase {

    private Bundle call(String method, String key, Bundle extras) {
        extras.putString("EXTRA_FILE_NAME", "cache_test");
        extras.putString("EXTRA_KEY", key);
        return app.getContentResolver().call(PreferenceProvider.getPreferenceUri(app), method, null, extras);
    }

    @Test
    public void valuePutAcrossProcessesIsReadBackAndObserved() throws Exception {
        final Uri[] changed = new Uri[1];
        PreferenceStore.registerObserver(app, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed[0] = uri;
            }
        }, app.getPackageName() + "_preferences", "level");

        PreferenceStore store = PreferenceStore.getDefault(app);
        store.putLong2("level", 12L);
        settle();

        assertEquals(12L, store.getLong2("level", 0L));
        assertTrue(store.contains2("level"));
        assertEquals(12L, app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getLong("level", 0L));
        assertEquals(PreferenceProvider.getPreferenceUri(app) + "/" + app.getPackageName() + "_preferences/level", String.valueOf(changed[0]));
    }

    @Test
    public void otherFilesStayLocal() {
        PreferenceStore store = PreferenceStore.open(app, "local_file");
        store.putString2("name", "value");
        assertEquals("value", app.getSharedPreferences("local_file", 0).getString("name", null));
        store.clear2();
        assertFalse(store.contains2("name"));
    }

    @Test
    public void providerMemoryCacheAnswersBeforeDiskAndKeepsRemovesAndClears() throws Exception {
        Bundle put = new Bundle();
        put.putInt("EXTRA_VALUE", 5);
        call("METHOD_PUT_INT", "coins", put);
        assertEquals(5, call("METHOD_GET_INT", "coins", new Bundle()).getInt("EXTRA_VALUE"));

        app.getSharedPreferences("cache_test", 0).edit().putString("name", "disk").commit();
        call("METHOD_REMOVE", "name", new Bundle());
        assertFalse(call("METHOD_CONTAINS", "name", new Bundle()).getBoolean("name"));
        Bundle stringDefault = new Bundle();
        stringDefault.putString("EXTRA_DEFAULT_VALUE", "none");
        assertEquals("none", call("METHOD_GET_STRING", "name", stringDefault).getString("EXTRA_VALUE"));

        app.getSharedPreferences("cache_test", 0).edit().putInt("gems", 3).commit();
        call("METHOD_CLEAR", null, new Bundle());
        Bundle defaults = new Bundle();
        defaults.putInt("EXTRA_DEFAULT_VALUE", -1);
        assertEquals(-1, call("METHOD_GET_INT", "coins", defaults).getInt("EXTRA_VALUE"));
        assertEquals(-1, call("METHOD_GET_INT", "gems", defaults).getInt("EXTRA_VALUE"));
        settle();
        assertTrue(app.getSharedPreferences("cache_test", 0).getAll().isEmpty());
    }
}
