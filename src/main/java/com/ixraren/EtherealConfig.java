package com.ixraren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Plain static config, loaded from {@code config/ixraren.properties}.
 * <p>
 * Values are clamped on load and written back so the file always lists every option.
 */
public final class EtherealConfig {
    // Effect application scope: master on/off switch.
    public static boolean enabled = true;
    // Whether to apply the effects to music discs.
    public static boolean affectMusicDiscs = false;

    // Scales the reverb gain, reflection gain and late-reverb gain.
    public static float wetIntensity = 1.5f;

    // Reverb parameters.
    public static float reverbLevel = 1.0f;
    public static float reverbDecaySeconds = 8.0f;
    public static float reverbHighFreqRatio = 0.55f;

    // Echo parameters. echoDelay is clamped to the EFX maximum of 0.207s.
    public static float echoLevel = 1.0f;
    public static float echoDelay = 0.2f;
    public static float echoFeedback = 0.6f;
    public static float echoDamping = 0.65f;

    // Sky & depth occlusion: drive the dry/wet balance from how enclosed the listener is.
    public static boolean skyOcclusion = true;
    // Whether occlusion also applies in dimensions with a ceiling.
    public static boolean occlusionInCeilingDimensions = false;
    // Scale on the effective occlusion; 1.0 = full model, lower values weaken it.
    public static float occlusionStrength = 1.0f;
    // Smoothing time for occlusion changes (seconds).
    public static float occlusionSmoothing = 0.8f;
    // Horizontal search radius (blocks) for the occlusion scan.
    public static int occlusionRange = 48;
    // Depth that drives the rock occlusion to its max.
    public static float rockDepthScale = 30.0f;

    // Plays a transition cue when the vanilla music switches to a new track.
    public static boolean musicTransitions = true;

    private EtherealConfig() {
    }

    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("ixraren.properties");
        Properties props = new Properties();
        // A missing file is not an error; every option then keeps its default.
        if (Files.exists(file)) {
            try (BufferedReader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                IxraRenClient.LOGGER.warn("Could not read config, using defaults", e);
            }
        }

        // A missing key falls back to the current field value, so defaults stay in force; any text
        // other than "true" in any case reads as false.
        enabled = Boolean.parseBoolean(props.getProperty("enabled", String.valueOf(enabled)));
        affectMusicDiscs = Boolean.parseBoolean(props.getProperty("affectMusicDiscs", String.valueOf(affectMusicDiscs)));

        wetIntensity = clamp(readFloat(props, "wetIntensity", wetIntensity), 0.0f, 3.0f);

        reverbLevel = clamp(readFloat(props, "reverbLevel", reverbLevel), 0.0f, 1.0f);
        reverbDecaySeconds = clamp(readFloat(props, "reverbDecaySeconds", reverbDecaySeconds), 0.1f, 20.0f);
        reverbHighFreqRatio = clamp(readFloat(props, "reverbHighFreqRatio", reverbHighFreqRatio), 0.1f, 2.0f);

        echoLevel = clamp(readFloat(props, "echoLevel", echoLevel), 0.0f, 1.0f);
        // The upper bound keeps the echo delay within the EFX limit of 0.207 seconds.
        echoDelay = clamp(readFloat(props, "echoDelay", echoDelay), 0.0f, 0.207f);
        echoFeedback = clamp(readFloat(props, "echoFeedback", echoFeedback), 0.0f, 1.0f);
        echoDamping = clamp(readFloat(props, "echoDamping", echoDamping), 0.0f, 0.99f);

        skyOcclusion = Boolean.parseBoolean(props.getProperty("skyOcclusion", String.valueOf(skyOcclusion)));
        occlusionInCeilingDimensions = Boolean.parseBoolean(props.getProperty("occlusionInCeilingDimensions", String.valueOf(occlusionInCeilingDimensions)));
        occlusionStrength = clamp(readFloat(props, "occlusionStrength", occlusionStrength), 0.0f, 1.0f);
        occlusionSmoothing = clamp(readFloat(props, "occlusionSmoothing", occlusionSmoothing), 0.05f, 5.0f);
        // Read as a float and rounded, so a value like 40.6 becomes 41 after clamping to 16 to 96.
        occlusionRange = Math.round(clamp(readFloat(props, "occlusionRange", occlusionRange), 16.0f, 96.0f));
        rockDepthScale = clamp(readFloat(props, "rockDepthScale", rockDepthScale), 5.0f, 150.0f);

        musicTransitions = Boolean.parseBoolean(props.getProperty("musicTransitions", String.valueOf(musicTransitions)));

        // Always writes the file back, even when it was absent or unreadable, so it then lists
        // every option with its clamped value.
        save(file);
    }

    private static void save(Path file) {
        Properties out = new Properties();
        out.setProperty("enabled", String.valueOf(enabled));
        out.setProperty("affectMusicDiscs", String.valueOf(affectMusicDiscs));

        out.setProperty("wetIntensity", String.valueOf(wetIntensity));

        out.setProperty("reverbLevel", String.valueOf(reverbLevel));
        out.setProperty("reverbDecaySeconds", String.valueOf(reverbDecaySeconds));
        out.setProperty("reverbHighFreqRatio", String.valueOf(reverbHighFreqRatio));

        out.setProperty("echoLevel", String.valueOf(echoLevel));
        out.setProperty("echoDelay", String.valueOf(echoDelay));
        out.setProperty("echoFeedback", String.valueOf(echoFeedback));
        out.setProperty("echoDamping", String.valueOf(echoDamping));

        out.setProperty("skyOcclusion", String.valueOf(skyOcclusion));
        out.setProperty("occlusionInCeilingDimensions", String.valueOf(occlusionInCeilingDimensions));
        out.setProperty("occlusionStrength", String.valueOf(occlusionStrength));
        out.setProperty("occlusionSmoothing", String.valueOf(occlusionSmoothing));
        out.setProperty("occlusionRange", String.valueOf(occlusionRange));
        out.setProperty("rockDepthScale", String.valueOf(rockDepthScale));

        out.setProperty("musicTransitions", String.valueOf(musicTransitions));

        try (BufferedWriter writer = Files.newBufferedWriter(file)) {
            out.store(writer, "Ethereal Echo - restart the game after editing");
        } catch (IOException e) {
            IxraRenClient.LOGGER.warn("Could not write config", e);
        }
    }

    private static float readFloat(Properties p, String key, float fallback) {
        try {
            // The fallback is turned into text and parsed again, so a missing key yields the
            // current value; blank or non-numeric text yields the fallback through the catch.
            return Float.parseFloat(p.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
