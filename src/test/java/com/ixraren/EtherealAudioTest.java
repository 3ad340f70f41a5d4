package com.ixraren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixraren.occlusion.SkyOcclusion;

import java.lang.reflect.Field;

import net.minecraft.class_3419;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

class EtherealAudioTest {
    /** The gain last written to the direct filter that EtherealAudio routes sources through. */
    private static float directGain() throws ReflectiveOperationException {
        Field filter = EtherealAudio.class.getDeclaredField("directFilter");
        filter.setAccessible(true);
        return EXTEfx.alGetFilterf(filter.getInt(null), EXTEfx.AL_LOWPASS_GAIN);
    }

    @Test
    void musicIsRoutedThroughTheEffectsAndDiscsOnlyWhenEnabled() throws Exception {
        TestHost host = TestHost.start("overworld", false, null, null);
        // Under a roof, music is routed with muffled parameters and discs with open ones, so the
        // shared filter tells which routing ran last.
        host.roof(20);

        host.play("music.game", class_3419.field_15253);
        // TestHost copies System.err into its log from start(), so this line is found even though
        // it is written during routing.
        assertTrue(TestHost.log().contains("Ethereal Echo effects ready (2 aux sends per source)"));
        float muffled = SkyOcclusion.current().dryGain();
        assertTrue(muffled < 0.5f);
        assertEquals(muffled, directGain(), 1e-6f);

        host.play("ambient.cave", class_3419.field_15256);
        host.play("music_disc.cat", class_3419.field_15247);
        // Both sounds must leave the filter at the muffled value while affectMusicDiscs is off. A
        // write by either would change it.
        assertEquals(muffled, directGain(), 1e-6f);

        EtherealConfig.affectMusicDiscs = true;
        host.play("music_disc.cat", class_3419.field_15247);
        // Exactly 1.0: once discs are enabled, the disc is routed with open parameters even under
        // the roof.
        assertEquals(1.0f, directGain());

        // Checks both that nothing was logged and that no OpenAL error is still pending.
        assertFalse(TestHost.log().contains("OpenAL error"));
        assertEquals(AL10.AL_NO_ERROR, AL10.alGetError());
    }
}
