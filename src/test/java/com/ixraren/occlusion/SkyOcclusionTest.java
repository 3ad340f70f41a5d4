/*
 * Runs the live sky-occlusion path through TestHost. Starting a music track triggers a scan, later
 * scans follow on a tick schedule, and SkyOcclusion.current() exposes the resulting parameters. A
 * second test checks how SkyScanner classifies single block states.
 */
package com.ixraren.occlusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixraren.EtherealConfig;
import com.ixraren.TestHost;

import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3419;

import org.junit.jupiter.api.Test;

class SkyOcclusionTest {
    @Test
    void aStoneRoofMufflesPlayingMusicOpenSkyDoesNotAndCeilingsStayOpen() throws Exception {
        // occlusionSmoothing is lowered from its default 0.8 to 0.05 for this run; the 1.0 s wait
        // below expects the muffled values to be reached within that time.
        TestHost host = TestHost.start("overworld", false, "occlusionSmoothing=0.05\n", null);
        class_1109 first = host.play("music.game", class_3419.field_15253);
        host.tickFor(0.5f);
        assertFalse(SkyOcclusion.current().differs(OcclusionModel.Params.OPEN, 1e-6f));
        // Stopping the first track and ticking once makes the next play a fresh music start, which
        // triggers the immediate scan.
        host.client.method_1483().stop(first);
        host.tickFor(0.05f);

        // The next music snaps a scan when it starts; the following scan falls 4 ticks later.
        host.play("music.creative", class_3419.field_15253);
        // The roof is built after that start-up scan. 0.15 s is three ticks, one short of the next
        // scheduled scan, so the parameters must still read open.
        host.roof(20);
        host.tickFor(0.15f);
        assertFalse(SkyOcclusion.current().differs(OcclusionModel.Params.OPEN, 1e-6f));
        host.tickFor(1.0f);
        OcclusionModel.Params muffled = SkyOcclusion.current();
        assertTrue(muffled.dryGain() < 0.5f);
        assertTrue(muffled.dryHf() < 0.5f);

        // In a dimension with a ceiling, the scan gives the shared OPEN sample even under 20
        // blocks of stone, until occlusionInCeilingDimensions is switched on.
        host.enter("the_nether", true);
        host.roof(20);
        assertSame(OcclusionModel.Sample.OPEN, SkyScanner.scan(host.client));
        EtherealConfig.occlusionInCeilingDimensions = true;
        assertTrue(SkyScanner.scan(host.client).openness() < 0.1f);
    }

    @Test
    void classifyMapsEachKindOfBlock() throws Exception {
        // Deleting both config files makes SkyScanner use default options; the second classify
        // argument is null, so the result here depends on the block state alone.
        TestHost.config(null, null);
        class_2338 pos = new class_2338.class_2339();
        assertEquals(OcclusionModel.Kind.AIR, SkyScanner.classify(class_2680.AIR, null, pos));
        assertEquals(OcclusionModel.Kind.SOLID, SkyScanner.classify(class_2680.STONE, null, pos));
        assertEquals(OcclusionModel.Kind.LEAVES, SkyScanner.classify(class_2680.LEAVES, null, pos));
        assertEquals(OcclusionModel.Kind.GLASS, SkyScanner.classify(class_2680.GLASS, null, pos));
        assertEquals(OcclusionModel.Kind.WATER, SkyScanner.classify(class_2680.WATER, null, pos));
        assertEquals(OcclusionModel.Kind.PARTIAL, SkyScanner.classify(class_2680.SLAB, null, pos));
    }
}
