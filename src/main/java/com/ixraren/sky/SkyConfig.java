package com.ixraren.sky;

import com.ixraren.IxraRenClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Configuration of the sky origin, occlusion and depth acoustics, read from
 * {@code ixraren-sky.properties} in the config directory.
 */
public final class SkyConfig {

    // ----- sky-origin (starts high, then rests overhead) -----
    /** Master switch for the sky origin. */
    public static volatile boolean skyOrigin = true;
    /** Start height above the player, in blocks. */
    public static volatile float startHeight = 96.0f;
    /** Resting height above the player, in blocks (never above the start height). */
    public static volatile float restHeight = 32.0f;
    /** Seconds to descend from the start height to the rest height. */
    public static volatile float descendSeconds = 14.0f;
    /** Spatial spread at the start height (0 = point source). */
    public static volatile float startSpread = 0.08f;
    /** Spatial spread once it has rested. */
    public static volatile float restSpread = 1.0f;
    /** Gain multiplier applied while a layer is still high in the sky. */
    public static volatile float startGain = 0.55f;

    // ----- occlusion (muffles sky sounds behind solid blocks, EFX path) -----
    /** Master switch for occlusion filtering. */
    public static volatile boolean occlusion = true;
    /** Global strength 0..2: 0 = off, 1 = default, 2 = extreme. */
    public static volatile float occlusionStrength = 1.0f;
    /** Seconds to glide the muffling in/out. */
    public static volatile float occlusionSmoothSeconds = 1.2f;
    /** Direct-path attenuation in dB at full blockage. */
    public static volatile float occlusionDirectLossDb = 18.0f;
    /** High-frequency cut in dB at full blockage. */
    public static volatile float occlusionHighCutDb = 30.0f;
    /** Reverb boost applied when blocked (0..2). */
    public static volatile float occlusionReverbBoost = 1.0f;
    /** Comma-separated dimension ids treated as sky-less. */
    public static volatile String skylessDimensions = "minecraft:the_nether";

    // ----- depth acoustics -----
    /** Master switch for depth acoustics. */
    public static volatile boolean depthAcoustics = true;
    /** Depth in blocks where depth acoustics start to appear. */
    public static volatile float depthStartBlocks = 3.0f;
    /** Depth in blocks for the full effect (clamped >= start + 1). */
    public static volatile float depthFullBlocks = 96.0f;
    /** Global depth-acoustics strength 0..2 (0 = off, 1 = default, 2 = extreme). */
    public static volatile float depthStrength = 1.0f;
    /** Seconds to glide depth acoustics in/out. */
    public static volatile float depthSmoothSeconds = 3.0f;
    /** Fraction of the room reverb kept at the surface. */
    public static volatile float surfaceReverbScale = 0.55f;
    /** Reverb decay multiplier at full depth. */
    public static volatile float deepDecayMultiplier = 2.0f;
    /** Direct-path gain loss in dB at full depth. */
    public static volatile float depthDirectLossDb = 8.0f;
    /** High-frequency cut in dB at full depth. */
    public static volatile float depthHighCutDb = 20.0f;
    /** Distance in blocks used at full depth. */
    public static volatile float depthDistanceBlocks = 48.0f;
    /** Extra spatial spread at full depth; 0 turns it off. */
    public static volatile float depthSpreadBoost = 0.6f;

    // ----- underwater acoustics -----
    /** Master switch for underwater acoustics. */
    public static volatile boolean underwaterAcoustics = true;
    /** Blocks below the surface for full water acoustics. */
    public static volatile float underwaterFullBlocks = 40.0f;
    /** Seconds to glide the underwater effect in/out. */
    public static volatile float underwaterSmoothSeconds = 0.8f;
    /** Extra direct-path loss in dB underwater. */
    public static volatile float underwaterDirectLossDb = 14.0f;
    /** Underwater high-frequency cut in dB. */
    public static volatile float underwaterHighCutDb = 36.0f;
    /** Distance in blocks used at full underwater depth. */
    public static volatile float underwaterDistanceBlocks = 64.0f;

    static {
        // Runs once when the class is first touched, so every field read elsewhere already holds
        // the clamped file values and the defaults above never leak out unvalidated.
        load();
    }

    private SkyConfig() {
    }

    /** True when either the depth or the underwater model is enabled. */
    public static boolean depthModelActive() {
        return depthAcoustics || underwaterAcoustics;
    }

    /**
     * Reads the file if present, clamps every value to its range, then always rewrites the file. A
     * missing or unreadable file therefore yields the defaults, and the rewrite creates or
     * completes it.
     */
    private static void load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("ixraren-sky.properties");
        Properties properties = new Properties();
        // A read failure only logs a warning; the properties stay empty or partly loaded and each
        // missing key falls back to the current field value.
        if (Files.exists(path)) {
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                properties.load(reader);
            } catch (IOException ex) {
                IxraRenClient.LOGGER.warn("Could not read sky config, using defaults", ex);
            }
        }
        // Boolean.parseBoolean gives false for anything other than a case-insensitive "true", so a
        // misspelt value switches the feature off rather than keeping the default.
        skyOrigin = Boolean.parseBoolean(properties.getProperty("skyOrigin", String.valueOf(skyOrigin)));
        startHeight = clamp(readFloat(properties, "startHeight", startHeight), 4.0f, 512.0f);
        restHeight = clamp(readFloat(properties, "restHeight", restHeight), 2.0f, 512.0f);
        // Applied after both heights are clamped, so the rest height never exceeds the start
        // height. For example, start 20 with rest 50 gives rest 20.
        if (restHeight > startHeight) {
            restHeight = startHeight;
        }
        // Zero is allowed here, unlike the smoothing times below, which all keep a positive
        // minimum.
        descendSeconds = clamp(readFloat(properties, "descendSeconds", descendSeconds), 0.0f, 120.0f);
        startSpread = clamp(readFloat(properties, "startSpread", startSpread), 0.0f, 4.0f);
        restSpread = clamp(readFloat(properties, "restSpread", restSpread), 0.0f, 4.0f);
        startGain = clamp(readFloat(properties, "startGain", startGain), 0.0f, 1.0f);

        occlusion = Boolean.parseBoolean(properties.getProperty("occlusion", String.valueOf(occlusion)));
        occlusionStrength = clamp(readFloat(properties, "occlusionStrength", occlusionStrength), 0.0f, 2.0f);
        occlusionSmoothSeconds = clamp(readFloat(properties, "occlusionSmoothSeconds", occlusionSmoothSeconds), 0.05f, 10.0f);
        occlusionDirectLossDb = clamp(readFloat(properties, "occlusionDirectLossDb", occlusionDirectLossDb), 0.0f, 40.0f);
        occlusionHighCutDb = clamp(readFloat(properties, "occlusionHighCutDb", occlusionHighCutDb), 0.0f, 60.0f);
        occlusionReverbBoost = clamp(readFloat(properties, "occlusionReverbBoost", occlusionReverbBoost), 0.0f, 2.0f);
        // The empty string stays allowed; isSkyless then matches no dimension id other than an
        // empty one.
        skylessDimensions = properties.getProperty("skylessDimensions", skylessDimensions).trim();

        depthAcoustics = Boolean.parseBoolean(properties.getProperty("depthAcoustics", String.valueOf(depthAcoustics)));
        depthStartBlocks = clamp(readFloat(properties, "depthStartBlocks", depthStartBlocks), 0.0f, 64.0f);
        // The lower bound of 8 is applied first and the start-plus-one rule second. For example,
        // start 64 with full 10 clamps to 10, then becomes 65.
        depthFullBlocks = clamp(readFloat(properties, "depthFullBlocks", depthFullBlocks), 8.0f, 384.0f);
        // Keeps at least one block between start and full depth, so the span between them is never
        // zero or negative.
        if (depthFullBlocks < depthStartBlocks + 1.0f) {
            depthFullBlocks = depthStartBlocks + 1.0f;
        }
        depthStrength = clamp(readFloat(properties, "depthStrength", depthStrength), 0.0f, 2.0f);
        depthSmoothSeconds = clamp(readFloat(properties, "depthSmoothSeconds", depthSmoothSeconds), 0.1f, 20.0f);
        surfaceReverbScale = clamp(readFloat(properties, "surfaceReverbScale", surfaceReverbScale), 0.05f, 1.0f);
        deepDecayMultiplier = clamp(readFloat(properties, "deepDecayMultiplier", deepDecayMultiplier), 0.5f, 3.0f);
        depthDirectLossDb = clamp(readFloat(properties, "depthDirectLossDb", depthDirectLossDb), 0.0f, 24.0f);
        depthHighCutDb = clamp(readFloat(properties, "depthHighCutDb", depthHighCutDb), 0.0f, 40.0f);
        depthDistanceBlocks = clamp(readFloat(properties, "depthDistanceBlocks", depthDistanceBlocks), 0.0f, 256.0f);
        depthSpreadBoost = clamp(readFloat(properties, "depthSpreadBoost", depthSpreadBoost), 0.0f, 2.0f);

        underwaterAcoustics = Boolean.parseBoolean(properties.getProperty("underwaterAcoustics", String.valueOf(underwaterAcoustics)));
        underwaterFullBlocks = clamp(readFloat(properties, "underwaterFullBlocks", underwaterFullBlocks), 4.0f, 128.0f);
        underwaterSmoothSeconds = clamp(readFloat(properties, "underwaterSmoothSeconds", underwaterSmoothSeconds), 0.1f, 10.0f);
        underwaterDirectLossDb = clamp(readFloat(properties, "underwaterDirectLossDb", underwaterDirectLossDb), 0.0f, 30.0f);
        underwaterHighCutDb = clamp(readFloat(properties, "underwaterHighCutDb", underwaterHighCutDb), 0.0f, 60.0f);
        underwaterDistanceBlocks = clamp(readFloat(properties, "underwaterDistanceBlocks", underwaterDistanceBlocks), 0.0f, 256.0f);
        // Saving here normalises the file. Out-of-range or unparsable entries are overwritten with
        // the clamped or fallback values that are actually in use.
        save(path);
    }

    /**
     * Properties keeps no order, so the keys come out in hash order rather than in the order they
     * are set here.
     */
    private static void save(Path path) {
        Properties properties = new Properties();
        // Write every resolved value back so the file always lists every setting.
        properties.setProperty("skyOrigin", String.valueOf(skyOrigin));
        properties.setProperty("startHeight", String.valueOf(startHeight));
        properties.setProperty("restHeight", String.valueOf(restHeight));
        properties.setProperty("descendSeconds", String.valueOf(descendSeconds));
        properties.setProperty("startSpread", String.valueOf(startSpread));
        properties.setProperty("restSpread", String.valueOf(restSpread));
        properties.setProperty("startGain", String.valueOf(startGain));
        properties.setProperty("occlusion", String.valueOf(occlusion));
        properties.setProperty("occlusionStrength", String.valueOf(occlusionStrength));
        properties.setProperty("occlusionSmoothSeconds", String.valueOf(occlusionSmoothSeconds));
        properties.setProperty("occlusionDirectLossDb", String.valueOf(occlusionDirectLossDb));
        properties.setProperty("occlusionHighCutDb", String.valueOf(occlusionHighCutDb));
        properties.setProperty("occlusionReverbBoost", String.valueOf(occlusionReverbBoost));
        properties.setProperty("skylessDimensions", skylessDimensions);
        properties.setProperty("depthAcoustics", String.valueOf(depthAcoustics));
        properties.setProperty("depthStartBlocks", String.valueOf(depthStartBlocks));
        properties.setProperty("depthFullBlocks", String.valueOf(depthFullBlocks));
        properties.setProperty("depthStrength", String.valueOf(depthStrength));
        properties.setProperty("depthSmoothSeconds", String.valueOf(depthSmoothSeconds));
        properties.setProperty("surfaceReverbScale", String.valueOf(surfaceReverbScale));
        properties.setProperty("deepDecayMultiplier", String.valueOf(deepDecayMultiplier));
        properties.setProperty("depthDirectLossDb", String.valueOf(depthDirectLossDb));
        properties.setProperty("depthHighCutDb", String.valueOf(depthHighCutDb));
        properties.setProperty("depthDistanceBlocks", String.valueOf(depthDistanceBlocks));
        properties.setProperty("depthSpreadBoost", String.valueOf(depthSpreadBoost));
        properties.setProperty("underwaterAcoustics", String.valueOf(underwaterAcoustics));
        properties.setProperty("underwaterFullBlocks", String.valueOf(underwaterFullBlocks));
        properties.setProperty("underwaterSmoothSeconds", String.valueOf(underwaterSmoothSeconds));
        properties.setProperty("underwaterDirectLossDb", String.valueOf(underwaterDirectLossDb));
        properties.setProperty("underwaterHighCutDb", String.valueOf(underwaterHighCutDb));
        properties.setProperty("underwaterDistanceBlocks", String.valueOf(underwaterDistanceBlocks));
        try (BufferedWriter writer = Files.newBufferedWriter(path)) {
            // A write failure is only logged; the in-memory values are already set and stay in
            // effect for this session.
            properties.store(writer, "Ethereal Echo - Sky-Origin, occlusion and depth acoustics. Edit and restart the game.");
        } catch (IOException ex) {
            IxraRenClient.LOGGER.warn("Could not write sky config", ex);
        }
    }

    /**
     * Matching is case-insensitive and ignores spaces around each comma-separated entry. Empty
     * entries, such as those left by a trailing comma, only match an empty id.
     */
    public static boolean isSkyless(String dimensionId) {
        for (String entry : skylessDimensions.split(",")) {
            if (entry.trim().equalsIgnoreCase(dimensionId)) {
                return true;
            }
        }
        return false;
    }

    private static float readFloat(Properties properties, String key, float fallback) {
        try {
            // The fallback is also the value used when the key is absent, so a missing key and a
            // malformed number both keep the current field value.
            return Float.parseFloat(properties.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * A NaN input fails both comparisons, so Math.min and Math.max pass it through and NaN reaches
     * the field unchanged.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
