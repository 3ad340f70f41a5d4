package com.ixraren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_3419;
import net.minecraft.class_4224;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

class MusicTransitionsTest {
    /**
     * Shared with playThenCountCues and set by the test before the first call.
     */
    private static TestHost host;

    /** Plays a music track and returns how many transition cues are playing. */
    private static int playThenCountCues(String track) {
        host.play(track, class_3419.field_15253);
        int playing = 0;
        // Only cues still in the playing state are counted; a finished cue adds nothing.
        for (class_4224 cue : host.sources("ixraren:music_transition")) {
            if (AL10.alGetSourcei(cue.id(), AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                playing++;
            }
        }
        return playing;
    }

    @Test
    void onlyAChangeToADifferentTrackPlaysTheCue() throws Exception {
        host = TestHost.start("overworld", false, null, null);
        // The first track only sets the last track; there is no earlier one to change from.
        assertEquals(0, playThenCountCues("music.game"));
        assertEquals(0, playThenCountCues("music.game"));
        assertEquals(1, playThenCountCues("music.creative"));
        // The cue's own start did not replace the last track.
        assertEquals(1, playThenCountCues("music.creative"));

        // Turned off, a change plays nothing but is still remembered.
        EtherealConfig.musicTransitions = false;
        assertEquals(1, playThenCountCues("music.game"));
        EtherealConfig.musicTransitions = true;
        // music.game was remembered at the call above, so playing it again is no change.
        assertEquals(1, playThenCountCues("music.game"));
        // Two: the cue from the earlier change is still playing when this one starts.
        assertEquals(2, playThenCountCues("music.creative"));
    }
}
