/*
 * Checks the formulas behind sky acoustics with default options. OcclusionProbe.combine merges a
 * solid-column count with a leaf count. DepthAcoustics.compute maps occlusion, depth and water
 * fractions to extra distance, spread, losses and decay.
 */
package com.ixraren.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixraren.TestHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SkyAcousticsRulesTest {
    @BeforeAll
    static void defaults() throws Exception {
        // Deleting both files leaves the static SkyConfig values at the defaults that the expected
        // numbers below assume.
        TestHost.config(null, null);
    }

    @Test
    void combineBlendsColumnMassWithACappedLeafTerm() {
        assertEquals(0.0f, OcclusionProbe.combine(0, 0));
        // One solid block gives 1 - e^(-1/3), about 0.283.
        assertEquals(1 - Math.exp(-1 / 3.0), OcclusionProbe.combine(1, 0), 1e-6);
        // Each leaf alone adds 0.04, so 2 leaves give 0.08; 10 leaves would give 0.40 but stop at
        // the cap of 0.15.
        assertEquals(0.08f, OcclusionProbe.combine(0, 2), 1e-6f);
        assertEquals(0.15f, OcclusionProbe.combine(0, 10), 1e-6f);
        // Four leaves give 0.16, capped to 0.15. The expected value is 1 - (1 - 0.15)(1 - 0.283):
        // the remaining openness of each term, multiplied together.
        assertEquals(1 - 0.85 * Math.exp(-1 / 3.0), OcclusionProbe.combine(1, 4), 1e-6);
    }

    @Test
    void depthPathAddsDistanceSpreadAndCappedLosses() {
        DepthAcoustics.Params deep = DepthAcoustics.compute(0, 1, 0);
        assertEquals(48, deep.extraDistance, 1e-4f);
        assertEquals(1.6f, deep.radiusScale, 1e-6f);
        assertEquals(8, deep.directLossDb, 1e-4f);
        assertEquals(16, deep.decay, 1e-4f);

        DepthAcoustics.Params water = DepthAcoustics.compute(0, 0, 1);
        assertEquals(64, water.extraDistance, 1e-4f);
        assertEquals(36, water.directHfDb, 1e-4f);

        DepthAcoustics.Params all = DepthAcoustics.compute(1, 1, 1);
        // With occlusion, depth and water all at full, the summed losses stop at 36 dB direct and
        // 60 dB high-frequency.
        assertEquals(36, all.directLossDb);
        assertEquals(60, all.directHfDb);
    }

    @Test
    void legacyPathReadsOcclusionAloneWhenTheDepthModelIsOff() {
        SkyConfig.depthAcoustics = false;
        SkyConfig.underwaterAcoustics = false;
        try {
            DepthAcoustics.Params legacy = DepthAcoustics.compute(0.5f, 1, 1);
            assertEquals(0, legacy.depth);
            assertEquals(0, legacy.extraDistance);
            assertEquals(1, legacy.radiusScale);
            // With both models off, depth and water are ignored. The loss is 18 × 0.5^1.3, about
            // 7.3 dB, and the decay is 8 × (1 + 0.6) = 12.8.
            assertEquals(18 * Math.pow(0.5, 1.3), legacy.directLossDb, 1e-4);
            assertEquals(8 * (1 + 1.2f * 0.5f), legacy.decay, 1e-4f);
        } finally {
            // The flags are static, so they are restored here for later tests in the same JVM.
            SkyConfig.depthAcoustics = true;
            SkyConfig.underwaterAcoustics = true;
        }
    }
}
