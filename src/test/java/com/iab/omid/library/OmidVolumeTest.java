/*
 * Checks two things. First, a volume change reaches the ad-session listeners registered with both
 * OMID library copies, and the tree walker's start, pause and stop are logged under the OMID tag.
 * Second, the ByteStringStore DSL wrapper builds a message that holds the value set on it.
 */
package com.iab.omid.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.dalralio.slots.AppTestBase;
import com.google.protobuf.ByteString;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import unnamed.ByteStringStoreDsl;
import unnamed.ByteStringStoreOuterClass;

public class OmidVolumeTest extends AppTestBase {

    @Test
    public void volumeChangesReachTheActiveAdSessionsOfBothSdks() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Sets music volume to half the stream maximum, so the expected fraction is 0.5. With
        // integer division and an odd maximum, for example 15 / 2 = 7, the fraction is 7/15 ≈
        // 0.467, which the 0.05 tolerance below still accepts.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        final List<Float> applovinVolumes = new ArrayList<>();
        final List<Float> vungleVolumes = new ArrayList<>();
        // Each recording publisher is added through the collection that c().a() returns, so it is
        // in place before the volume calls below. It keeps every float handed to it.
        com.iab.omid.library.applovin.internal.c.c().a().add(new com.iab.omid.library.applovin.adsession.a(
                new com.iab.omid.library.applovin.publisher.AdSessionStatePublisher() {
                    @Override
                    public void a(float volume) {
                        applovinVolumes.add(volume);
                    }
                }));
        com.iab.omid.library.vungle.internal.c.c().a().add(new com.iab.omid.library.vungle.adsession.a(
                new com.iab.omid.library.vungle.publisher.AdSessionStatePublisher() {
                    @Override
                    public void a(float volume) {
                        vungleVolumes.add(volume);
                    }
                }));

        com.iab.omid.library.applovin.internal.i_2 applovin = com.iab.omid.library.applovin.internal.i_2.c();
        com.iab.omid.library.vungle.internal.i_2 vungle = com.iab.omid.library.vungle.internal.i_2.c();
        applovin.a(app);
        vungle.a(app);
        applovin.d();
        vungle.d();

        assertEquals(0.5f, applovin.b(), 0.05f);
        // Exactly one value per listener, equal to what b() reports afterwards. A second delivery
        // or a missing one fails the test.
        assertEquals(List.of(applovin.b()), applovinVolumes);
        assertEquals(List.of(vungle.b()), vungleVolumes);
        assertTrue(logs("OMID").contains("tree walker started"));

        // This order of calls is what the log check below depends on: the paused line directly
        // followed by the stopped line.
        applovin.a(false);
        applovin.e();
        vungle.e();
        assertTrue(logs("OMID").contains("tree walker paused\ntree walker stopped"));
    }

    @Test
    public void byteStringStoreDslBuildsTheMessage() {
        ByteStringStoreOuterClass.ByteStringStore.Builder builder = ByteStringStoreOuterClass.ByteStringStore.newBuilder();
        ByteStringStoreDsl dsl = ByteStringStoreDsl.Companion._create(builder);
        dsl.setValue(ByteString.copyFromUtf8("saved state"));

        // The UTF-8 bytes put in through the DSL come back from the built message as the same
        // string.
        assertEquals("saved state", dsl._build().getValue().toStringUtf8());
    }
}
