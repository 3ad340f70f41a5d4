/*
 * Checks that client start-up writes ixraren.properties with every option at its default and
 * registers the transition cue. It then checks that reloading a hand-edited file clamps, rounds or
 * resets each bad value and writes the whole option set back.
 */
package com.ixraren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

class IxraRenClientTest {
    /**
     * These are the 17 options as the strings expected in the file after a start with no config
     * file; comparing them as a map means their order in the file does not matter.
     */
    private static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry("enabled", "true"), Map.entry("affectMusicDiscs", "false"), Map.entry("wetIntensity", "1.5"),
            Map.entry("reverbLevel", "1.0"), Map.entry("reverbDecaySeconds", "8.0"),
            Map.entry("reverbHighFreqRatio", "0.55"), Map.entry("echoLevel", "1.0"), Map.entry("echoDelay", "0.2"),
            Map.entry("echoFeedback", "0.6"), Map.entry("echoDamping", "0.65"), Map.entry("skyOcclusion", "true"),
            Map.entry("occlusionInCeilingDimensions", "false"), Map.entry("occlusionStrength", "1.0"),
            Map.entry("occlusionSmoothing", "0.8"), Map.entry("occlusionRange", "48"),
            Map.entry("rockDepthScale", "30.0"), Map.entry("musicTransitions", "true"));

    private static Properties read(Path file) throws IOException {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            props.load(reader);
        }
        return props;
    }

    @Test
    void startWritesEveryOptionAtItsDefaultAndRegistersTheCue() throws IOException {
        // Both config texts are null, so TestHost deletes any earlier files and the start has to
        // create ixraren.properties from nothing.
        TestHost.start("overworld", false, null, null);

        assertTrue(TestHost.log().contains("Ethereal Echo loaded"));
        Path file = FabricLoader.getInstance().getConfigDir().resolve("ixraren.properties");
        // Map.copyOf gives a plain map with the same String entries, so the check fails on any
        // missing, extra or differently formatted key.
        assertEquals(DEFAULTS, Map.copyOf(read(file)));
        assertSame(MusicTransitions.MUSIC_TRANSITION,
                class_7923.field_41172.method_10223(class_2960.method_60655("ixraren", "music_transition")));

        // Out of range, blank and non-numeric values come back clamped or at the default.
        Files.writeString(file, "wetIntensity=9\nechoDelay=0.5\nreverbDecaySeconds=\nocclusionRange=40.6\n"
                + "echoFeedback=loud\nrockDepthScale=-3\nenabled=yes\n");
        EtherealConfig.load();
        Properties clamped = read(file);
        // 9 lies above the allowed range and is cut to its upper end, 3.0; echoDelay 0.5 is cut
        // the same way and comes back as 0.207.
        assertEquals("3.0", clamped.getProperty("wetIntensity"));
        assertEquals("0.207", clamped.getProperty("echoDelay"));
        // The empty value here and the non-numeric echoFeedback=loud fall back to their defaults,
        // 8.0 and 0.6, and the load still succeeds.
        assertEquals("8.0", clamped.getProperty("reverbDecaySeconds"));
        // 40.6 is rounded to the nearest whole block, 41, not truncated to 40.
        assertEquals("41", clamped.getProperty("occlusionRange"));
        assertEquals("0.6", clamped.getProperty("echoFeedback"));
        // -3 lies below the range and is lifted to its lower end, 5.0.
        assertEquals("5.0", clamped.getProperty("rockDepthScale"));
        // Only "true" turns the option on; "yes" reads as false.
        assertEquals("false", clamped.getProperty("enabled"));
        // Options left out of the edited file, such as affectMusicDiscs, are written back as well,
        // so the key set matches the defaults exactly.
        assertEquals(DEFAULTS.keySet(), clamped.stringPropertyNames());
    }
}
