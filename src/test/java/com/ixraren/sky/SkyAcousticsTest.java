/*
 * Drives sky music through TestHost and reads internal state by reflection: each new track's
 * height above the listener, the gain on SkyOcclusionFx's direct filter, and SkyOrigin's
 * occlusionTarget. It tries open sky, a 40-block roof, water over the head and a skyless dimension
 * in turn.
 */
package com.ixraren.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixraren.TestHost;

import java.lang.reflect.Field;

import net.minecraft.class_2680;
import net.minecraft.class_3419;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.EXTEfx;

class SkyAcousticsTest {
    private static TestHost host;

    private static Object read(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        // Reads with a null receiver, so it works only for static fields.
        return f.get(null);
    }

    /** Starts a music track and returns its height over the listener. */
    private static float newMusicHeight() {
        return TestHost.offset(host.source(host.play("music.game", class_3419.field_15253)))[1];
    }

    /** The gain last written to the direct filter of sky music. */
    private static float skyDirectGain() throws ReflectiveOperationException {
        return EXTEfx.alGetFilterf((int) read(SkyOcclusionFx.class, "directFilter"), EXTEfx.AL_LOWPASS_GAIN);
    }

    @Test
    void depthAndWaterLiftAndMuffleSkyMusicAndSkylessWorldsReadOpen() throws Exception {
        // descendSeconds=0 puts each track at its rest height at once, so heights can be read
        // right after play without ticking.
        host = TestHost.start("overworld", false, null, "restHeight=20\ndescendSeconds=0\n");
        assertEquals(20, newMusicHeight(), 0.01f);
        assertEquals(1.0f, skyDirectGain(), 1e-6f);

        host.roof(40);
        // Under the 40-block roof the track starts more than 30 blocks up instead of 20.
        assertTrue(newMusicHeight() > 30);
        assertTrue(skyDirectGain() < 0.2f);
        assertTrue((float) read(SkyOrigin.class, "occlusionTarget") > 0.9f);

        // This clears all 40 roof layers, y 69 to 108, and floods y 64 to 74 over the feet and
        // eyes, so the next reading reflects water alone.
        host.fill(TestHost.FEET_Y + 5, TestHost.FEET_Y + 45, class_2680.AIR);
        host.fill(TestHost.FEET_Y, TestHost.FEET_Y + 11, class_2680.WATER);
        float underWater = newMusicHeight();
        assertTrue(underWater > 40);
        assertTrue(skyDirectGain() < 0.6f);

        // The nether is skyless by default: no occlusion and no depth under a roof.
        host.enter("the_nether", true);
        host.roof(40);
        // With the same roof in the nether, listed as skyless by default, the track stays at 20
        // and occlusionTarget reads 0.
        assertEquals(20, newMusicHeight(), 0.01f);
        assertEquals(0.0f, (float) read(SkyOrigin.class, "occlusionTarget"));
    }
}
