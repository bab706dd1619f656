/*
 * Checks the event reporter against a local stub HTTP server. Two reports are sent: an empty one
 * and one with fields. The test then asserts that only the non-empty one arrives, at the
 * configured path, with an X-signature header matching a computed HMAC.
 */
package com.dalralio.framework;

import static org.junit.Assert.assertEquals;

import com.dalralio.slots.AppTestBase;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer;

public class EventReporterTest extends AppTestBase {
    private static final int PORT = 18792;
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    @Test
    public void reportReachesTheServerSignedWithTheConfigKeysAndAnEmptyOneSendsNothing() throws Exception {
        StubServer server = new StubServer(PORT, serverFolder.getRoot());
        JSONObject report = new JSONObject().put("mid", "m1").put("data", "x");
        server.start();
        try {
            EventReporter.clientReportUrl = "http://localhost:" + PORT + "/slots/clientreport";
            // This empty report must produce no post, so the test expects exactly one post to
            // arrive.
            EventReporter.getInstance().sendReport(new JSONObject());
            EventReporter.getInstance().sendReport(report);
            awaitTrue(() -> !server.posts.isEmpty());
            // The pause gives a stray second post time to land before the count is checked.
            Thread.sleep(300);
        } finally {
            server.stop();
        }

        assertEquals(1, server.posts.size());
        StubServer.Post post = server.posts.get(0);
        assertEquals("/slots/clientreport", post.path);
        assertEquals(report.toString(), post.body);
        Mac mac = Mac.getInstance("HmacSHA256");
        // The expected signature is the lowercase hex HMAC-SHA256, keyed by the first string, over
        // the second string followed by the body bytes.
        mac.init(new SecretKeySpec("placeholder-sig-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update("placeholder-hash-key".getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder();
        for (byte b : mac.doFinal(post.body.getBytes(StandardCharsets.UTF_8))) {
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), post.headers.get("X-signature").get(0));
    }
}
