package com.ixraren;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/**
 * Plays a transition cue whenever the music changes from one started track to a different one.
 * The cue itself is ignored, and the feature can be toggled off via
 * {@link EtherealConfig#musicTransitions}.
 */
public final class MusicTransitions {
    private static final class_2960 MUSIC_TRANSITION_ID = class_2960.method_60655(IxraRenClient.MOD_ID, "music_transition");
    public static final class_3414 MUSIC_TRANSITION = class_3414.method_47908(MUSIC_TRANSITION_ID);

    private static class_2960 lastTrack;

    private MusicTransitions() {
    }

    /** Registers the transition cue's sound event in the registry. */
    public static void register() {
        class_2378.method_10230(class_7923.field_41172, MUSIC_TRANSITION_ID, MUSIC_TRANSITION);
    }

    /** Called at the start of every music instance; decides whether it warrants a transition cue. */
    public static void onMusicStart(class_1113 instance) {
        class_2960 current = instance.method_4775();
        // The cue itself is ignored, so playing it never counts as a track change or replaces
        // lastTrack.
        if (MUSIC_TRANSITION_ID.equals(current)) return;

        // The first music start only records its track; a cue needs an earlier track that differs
        // from the current one.
        boolean trackChanged = lastTrack != null && !lastTrack.equals(current);
        // Updated even when cues are disabled, so turning them on later compares against the real
        // last track.
        lastTrack = current; // remember every track, so a later change off of any of them counts
        if (trackChanged && EtherealConfig.musicTransitions) {
            playCue();
        }
    }

    private static void playCue() {
        class_310 mc = class_310.method_1551();
        // No cue is played while the sound manager is absent.
        if (mc.method_1483() != null) {
            mc.method_1483().method_4873(class_1109.method_4759(MUSIC_TRANSITION));
        }
    }
}
