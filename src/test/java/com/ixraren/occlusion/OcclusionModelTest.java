/*
 * Tests the occlusion math with no game running. sample reads block kinds from a lambda lookup
 * around a listener position within a range and returns openness and rock. toParams turns a sample
 * into filter parameters, scaled by a strength and a rock depth scale.
 */
package com.ixraren.occlusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OcclusionModelTest {
    private static final OcclusionModel.Params OPEN = OcclusionModel.Params.OPEN;

    @Test
    void openSkySamplesOpenAndRockOverheadIsCountedAtNegativeCoordinates() {
        assertEquals(OcclusionModel.Sample.OPEN,
                OcclusionModel.sample((x, y, z) -> OcclusionModel.Kind.AIR, 10.5, 64.5, 10.5, 48));

        // Ten blocks of rock in the column x = -1, z = -1 only, from y 70 up.
        OcclusionModel.Sample sealed = OcclusionModel.sample((x, y, z) -> x == -1 && z == -1 && y >= 70 && y < 80
                ? OcclusionModel.Kind.SOLID : OcclusionModel.Kind.AIR, -0.5, 64.5, -0.5, 48);
        // The listener at x = z = -0.5 stands in block -1. The rock column is found only if that
        // negative coordinate maps to block -1; truncating it would give block 0 and count no
        // rock.
        assertEquals(10.0f, sealed.rock());
        assertTrue(sealed.openness() < 1.0f);
    }

    @Test
    void paramsAreIdentityWhenOpenOrAtStrengthZeroAndRockLowersDryHf() {
        assertFalse(OcclusionModel.toParams(OcclusionModel.Sample.OPEN, 1.0f, 30.0f).differs(OPEN, 1e-6f));
        OcclusionModel.Sample enclosed = new OcclusionModel.Sample(0.01f, 40.0f);
        // At strength 0, even a nearly closed sample with 40 blocks of rock yields the open
        // parameters.
        assertFalse(OcclusionModel.toParams(enclosed, 0.0f, 30.0f).differs(OPEN, 1e-6f));

        // Both samples have openness 0.01 and differ only in rock, 2 blocks against 40, so the
        // dryHf and decay comparisons isolate the rock term.
        OcclusionModel.Params thin = OcclusionModel.toParams(new OcclusionModel.Sample(0.01f, 2.0f), 1.0f, 30.0f);
        OcclusionModel.Params thick = OcclusionModel.toParams(enclosed, 1.0f, 30.0f);
        assertTrue(thick.dryHf() < thin.dryHf());
        assertTrue(thin.dryHf() < 1.0f);
        // Deep cover lengthens the tail; enclosure without rock shortens it.
        assertTrue(thick.decayScale() > thin.decayScale());
        assertTrue(thin.decayScale() < 1.0f);
    }
}
