/*
 * Checks RemoteConfig: typed reads by key path with defaults, a fetch from a local StubServer that
 * updates and caches the config, and how a failed fetch is handled. It also covers the config file
 * the Unity bridge KS writes and sends, and dropping the cached config after an app upgrade. The
 * server's port is taken from the configured URL, so the app's own fetch reaches the stub.
 */
package com.pelvinia.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralio.framework.unity.KS;
import com.dalralio.slots.AppTestBase;
import com.pelvinia.common.preference.SharedPreferenceStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import app.util.EncryptedJsonFile;
import stubserver.StubServer;

public class RemoteConfigTest extends AppTestBase {
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    /**
     * The file where the fetched remote config is cached, in the app's files folder.
     */
    private File cacheFile() {
        return new File(app.getFilesDir(), "config-d.ya.remote");
    }

    /**
     * Reads the file through EncryptedJsonFile, so it works whether or not the file is stored as
     * plain JSON. try-with-resources closes the stream.
     */
    private static Map<String, Object> readConfigFile(File file) throws Exception {
        try (InputStream inputStream = new FileInputStream(file)) {
            return EncryptedJsonFile.readJsonMap(inputStream);
        }
    }

    @Test
    public void typedValuesDefaultsAndMissingKeyPaths() {
        assertEquals(10, RemoteConfig.getInteger(0, "System", "SessionEndConfig", "Timeout"));
        // The same leaf read as a float also gives 10.
        assertEquals(10f, RemoteConfig.getFloat(0f, "System", "SessionEndConfig", "Timeout"), 0f);
        assertEquals("GP", RemoteConfig.getStringOrDefault("none", "libCommons", "Market", "3rdChannel"));
        // The stored false wins over the default true.
        assertFalse(RemoteConfig.getBoolean(true, "libCommons", "DiverseSession", "AppManageDiverseSession"));
        assertEquals(9, RemoteConfig.getList("libCommons", "Analytics", "FlyerEvents").size());
        assertEquals("NormalUser", RemoteConfig.getSegmentName());

        assertEquals(7, RemoteConfig.getInteger(7, "System", "SessionEndConfig", "Missing"));
        // SegmentName is a string leaf, so a path that goes below it finds nothing and gives the
        // default.
        assertEquals("none", RemoteConfig.getStringOrDefault("none", "SegmentName", "Deeper"));
        // With no default given, a missing path reads as an empty string.
        assertEquals("", RemoteConfig.getString("No", "Such", "Key"));
        assertTrue(RemoteConfig.getList("No", "Such", "List").isEmpty());

        // exists is true for a leaf whose value is false, and also for a top-level key.
        assertTrue(RemoteConfig.exists("libCommons", "DiverseSession", "AppManageDiverseSession"));
        assertTrue(RemoteConfig.exists("SegmentName"));
        assertFalse(RemoteConfig.exists("No", "Such", "Key"));
    }

    @Test
    public void forcedFetchChangesCachesAndTellsTheGameThenAFailedFetchKeepsIt() throws Exception {
        File servedFile = new File(serverFolder.getRoot(), "remote-config.json");
        Files.write(servedFile.toPath(), "{\"System\":{\"SessionEndConfig\":{\"Timeout\":30}}}".getBytes(StandardCharsets.UTF_8));
        // The port comes from the configured URL, so the app's own fetch lands on the stub server.
        int port = new URL(RemoteConfig.getString("libCommons", "RemoteConfig", "URL")).getPort();
        StubServer server = new StubServer(port, serverFolder.getRoot());
        server.start();
        try {
            startGame();
            // Waits for both the fetched value 30 and the Unity message that config init has
            // finished.
            awaitTrue(() -> RemoteConfig.getInteger(0, "System", "SessionEndConfig", "Timeout") == 30
                    && unityMessagesText().contains("\"method\":\"OnRemoteConfigDidFinishInit\""));
            assertTrue(unityMessagesText(), unityMessagesText().contains(".sa\",true]"));

            // Only a fetch after start-up can bring this value, once no start-up fetch is under way.
            awaitTrue(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> "Connection".equals(thread.getName())));
            // The served file changes only after no connection thread is left running.
            Files.write(servedFile.toPath(), "{\"System\":{\"SessionEndConfig\":{\"Timeout\":45}}}".getBytes(StandardCharsets.UTF_8));
            // Asking for a restricted user forces a new fetch, which should bring in 45.
            RemoteConfig.enableRestrictUser();
            assertTrue(RemoteConfig.isRestrictUser());
            awaitTrue(() -> RemoteConfig.getInteger(0, "System", "SessionEndConfig", "Timeout") == 45);
        } finally {
            // The server is stopped even if the test fails.
            server.stop();
        }

        // TriggerType was not in the fetched JSON but still reads as 1, so keys the fetch lacks
        // keep their values.
        assertEquals(1, RemoteConfig.getInteger(0, "System", "SessionEndConfig", "TriggerType"));
        assertEquals(45, ((Map<?, ?>) ((Map<?, ?>) readConfigFile(cacheFile()).get("System")).get("SessionEndConfig")).get("Timeout"));
        // The cache file does not start with '{', so it is not stored as plain JSON.
        assertEquals('A', (char) Files.readAllBytes(cacheFile().toPath())[0]);

        // With the server stopped, this second forced fetch fails. The value from the last good
        // fetch must stay.
        RemoteConfig.enableRestrictUser();
        awaitTrue(() -> logs("ConfigStore").contains("remote config fetch failed"));
        assertEquals(45, RemoteConfig.getInteger(0, "System", "SessionEndConfig", "Timeout"));
    }

    @Test
    public void initWritesTheConfigFileWithDeviceFieldsAndCheckConfigSendsTheConfig() throws Exception {
        startGame();
        // KS.Init and KS.CheckConfig are called with empty JSON arguments.
        KS.Init("{}");
        KS.CheckConfig("{}");
        settle();

        Map<String, Object> config = readConfigFile(new File(app.getCacheDir(), "979886238ab723491.sa"));
        assertEquals("NormalUser", config.get("SegmentName"));
        assertEquals("US", config.get("region"));
        assertEquals("setting", config.get("region_source"));
        assertEquals(true, config.get("isGdprGranted"));
        assertEquals(false, config.get("isGdprUser"));
        assertEquals(1, config.get("versionCode"));
        assertEquals(35, config.get("AndroidSDKVersion"));
        String messages = unityMessagesText();
        // Init answers Unity with the config file path. CheckConfig answers with the config itself
        // as an escaped JSON string.
        assertTrue(messages, messages.contains("OnInitComplete,{\"ConfigFilePath\""));
        assertTrue(messages, messages.contains("OnCheckConfig,{\"Config\":\"{\\\"SegmentName\\\":\\\"NormalUser\\\""));
    }

    @Test
    public void cachedRemoteConfigIsDroppedAfterAnUpgradeOnly() throws Exception {
        // With 1, the stored last versionCode equals the app's versionCode of 1, so the cache must
        // be kept. With 0, it looks like an upgrade, so the cache must be dropped.
        for (int lastVersionCode : new int[]{1, 0}) {
            // Writes a plain-JSON cache with a null value and its own SegmentName.
            try (FileOutputStream outputStream = new FileOutputStream(cacheFile())) {
                outputStream.write("{\"Unset\":null,\"SegmentName\":\"Cached\"}".getBytes(StandardCharsets.UTF_8));
            }
            SharedPreferenceStore.getInstance().putStringAcrossProcess("bf.app.config.LAST_VERSION_INFO",
                    "{\"versionCode\":" + lastVersionCode + ",\"osVersion\":\"15\"}");
            // Sets up the provider again in each round, after the cache file and the version info
            // are in place.
            Robolectric.setupContentProvider(RemoteConfigProvider.class, RemoteConfigProvider.getContentUri(app).getAuthority());

            assertEquals(lastVersionCode == 1 ? "Cached" : "NormalUser", RemoteConfig.getSegmentName());
            assertEquals(lastVersionCode == 1, cacheFile().exists());
        }
    }
}
