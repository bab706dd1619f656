/*
 * Checks PreferenceStore and SharedPreferenceManager. Values in the package's default preferences
 * file go through PreferenceProvider and notify observers by a URI of provider, file and key.
 * Other files are written locally with no notification. The provider answers from a memory cache
 * first and falls back to disk, and a clear hides disk values until its delayed disk write runs.
 */
package com.pelvinia.common.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dalralio.slots.AppTestBase;
import com.pelvinia.common.analytics.AnalyticsDispatcher;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

public class PreferenceTest extends AppTestBase {

    /**
     * The last change observers of the file and key were told of, in [0].
     */
    private Uri[] observe(String fileName, String key) {
        // A one-slot array, so the anonymous observer can store the URI where the caller can read
        // it.
        final Uri[] changed = new Uri[1];
        // The observer runs on the main looper, so changed is filled only once the test lets the
        // main thread run.
        PreferenceStore.registerObserver(app, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed[0] = uri;
            }
        }, fileName, key);
        return changed;
    }

    @Test
    public void valuePutAcrossProcessesIsReadBackAndObserved() throws Exception {
        // packageName + "_preferences" is the default preferences file, and the one that goes
        // through the provider.
        Uri[] changed = observe(app.getPackageName() + "_preferences", "level");

        PreferenceStore store = PreferenceStore.getDefault(app);
        store.putLong("level", 12L);
        settle();

        assertEquals(12L, store.getLong("level", 0L));
        assertTrue(store.contains("level"));
        assertEquals(12L, app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getLong("level", 0L));
        // The URI is the provider URI, then the file name, then the key.
        assertEquals(PreferenceProvider.getPreferenceUri(app) + "/" + app.getPackageName() + "_preferences/level", String.valueOf(changed[0]));
    }

    @Test
    public void otherFilesStayLocalAndTellNoObserver() throws Exception {
        Uri[] changed = observe("local_file", "name");

        PreferenceStore.open(app, "local_file").putString("name", "value");
        settle();

        assertEquals("value", app.getSharedPreferences("local_file", 0).getString("name", null));
        // A local-only file gives observers no notice.
        assertNull(changed[0]);
    }

    @Test
    public void providerMemoryCacheAnswersBeforeDiskAndAClearHidesWhatDiskStillHolds() throws Exception {
        String fileName = app.getPackageName() + "_preferences";
        SharedPreferenceManager manager = SharedPreferenceManager.create(app, fileName);
        SharedPreferences disk = app.getSharedPreferences(fileName, 0);
        manager.putInt("coins", 5);
        settle();
        // Writes to disk directly, past the provider: coins changes to 9 and a new name is added.
        disk.edit().putInt("coins", 9).putString("name", "disk").commit();

        // The memory cache still holds 5, so it wins over the 9 on disk.
        assertEquals(5, manager.getInt("coins", 0));
        // name is not in memory, so the read falls back to disk.
        assertEquals("disk", manager.getString("name", null));

        // Holds the provider's disk writes back until the reads are done.
        final CountDownLatch diskWrites = new CountDownLatch(1);
        // Blocks the dispatcher's handler thread. The clear's disk write queues behind this task,
        // so the reads below see only the memory state.
        AnalyticsDispatcher.getHandler().post(() -> {
            try {
                diskWrites.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            manager.clear();
            // After the clear, every read gives its default and contains is false, though disk
            // still holds name.
            assertEquals(-1, manager.getInt("coins", -1));
            assertEquals("none", manager.getString("name", "none"));
            assertNull(manager.getString("name", null));
            assertFalse(manager.contains("name"));
            assertEquals("disk", disk.getString("name", null));
        } finally {
            // Released in finally, so the handler thread is never left blocked when an assert
            // fails.
            diskWrites.countDown();
        }
        settle();
        // Once released and settled, the delayed clear has emptied the disk file too.
        assertTrue(disk.getAll().isEmpty());
    }
}
