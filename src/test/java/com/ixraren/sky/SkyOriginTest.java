/*
 * Follows one music source through its life under the sky origin. On play, the origin takes the
 * source and places it startHeight above the listener with a radius and clamped linear falloff. It
 * descends to restHeight over descendSeconds and ignores the game's position updates while owned.
 * After method_19655, or after the sound manager closes, the origin no longer owns it.
 */
package com.ixraren.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixraren.TestHost;

import net.minecraft.class_1109;
import net.minecraft.class_243;
import net.minecraft.class_3419;
import net.minecraft.class_4224;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.EXTSourceDistanceModel;
import org.lwjgl.openal.EXTSourceRadius;

class SkyOriginTest {
    @Test
    void musicStartsHighDescendsToRestAndIsReleasedOnStopAndClose() throws Exception {
        TestHost host = TestHost.start("overworld", false, null, "startHeight=80\nrestHeight=20\ndescendSeconds=1\n");
        // A sound engine that leaves the per-source distance model off: the sky origin turns it on.
        AL10.alDisable(EXTSourceDistanceModel.AL_SOURCE_DISTANCE_MODEL);
        class_1109 music = host.play("music.game", class_3419.field_15253);
        class_4224 source = host.source(music);
        int id = source.id();

        // The log line shows that both source-radius spread and the per-source distance model were
        // found.
        assertTrue(TestHost.log().contains("Sky-Origin ready (radius spread: true, descent swell: true)"));
        assertTrue(SkyOrigin.owns(id));
        // The source is not listener-relative, so the offsets below are world positions minus the
        // listener's position.
        assertEquals(AL10.AL_FALSE, AL10.alGetSourcei(id, AL10.AL_SOURCE_RELATIVE));
        assertEquals(80, TestHost.offset(source)[1], 0.01f);
        // The start radius is startHeight times the default startSpread: 80 × 0.08 = 6.4 blocks.
        assertEquals(80 * 0.08f, AL10.alGetSourcef(id, EXTSourceRadius.AL_SOURCE_RADIUS), 0.01f);
        // The swell: clamped linear falloff from the start height down to the rest height.
        assertEquals(AL11.AL_LINEAR_DISTANCE_CLAMPED, AL10.alGetSourcei(id, AL10.AL_DISTANCE_MODEL));
        // The reference distance is the rest height and the maximum is the start height, so gain
        // is lowest at 80 blocks and reaches full as the source descends to 20.
        assertEquals(20, AL10.alGetSourcef(id, AL10.AL_REFERENCE_DISTANCE));
        assertEquals(80, AL10.alGetSourcef(id, AL10.AL_MAX_DISTANCE));

        // 1.5 s is 30 ticks, well past the 1 s descent.
        host.tickFor(1.5f);
        float[] rest = TestHost.offset(source);
        assertEquals(0, rest[0], 0.01f);
        assertEquals(20, rest[1], 0.01f);
        assertEquals(20, AL10.alGetSourcef(id, EXTSourceRadius.AL_SOURCE_RADIUS), 0.01f);

        // The game's own position refresh is held off while the sky origin owns the source.
        source.method_19641(new class_243(0, 0, 0));
        assertEquals(20, TestHost.offset(source)[1], 0.01f);

        // Once the origin stops owning the source, the next position update goes through and the
        // height reads 0.
        source.method_19655();
        assertFalse(SkyOrigin.owns(id));
        source.method_19641(new class_243(0, 0, 0));
        float[] released = new float[3];
        AL10.alGetSourcefv(id, AL10.AL_POSITION, released);
        assertEquals(0, released[1]);

        int next = host.source(host.play("music.creative", class_3419.field_15253)).id();
        assertTrue(SkyOrigin.owns(next));
        // Closing the sound manager also releases a source the origin still owns.
        host.client.method_1483().close();
        assertFalse(SkyOrigin.owns(next));
    }
}
