package com.ixraren.sky;

import com.ixraren.IxraRenClient;

import java.lang.ref.WeakReference;

import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Two readings around the player: how far below the top of the terrain above
 * them they are, and how deep in water. Both are fed to {@link SkyOrigin} as
 * depth targets, sampled every {@link #SAMPLE_INTERVAL} ticks. Any failure to
 * read the world disables the probe.
 */
public final class DepthProbe {
    private DepthProbe() {
    }

    /** Vertical scan limit above the eye. */
    private static final int MAX_SCAN = 192;

    private static final int SAMPLE_INTERVAL = 4;

    /** Underwater reading as soon as the player is submerged. */
    static final float WATER_BASE = 0.25F;

    private static final float WATER_SURFACE_TRIM = 0.11F;

    private static final int[][] COLUMNS = {{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {2, -2}, {-2, 2},
            {-2, -2}};
    private static final float[] WEIGHTS = {3.0F, 1.5F, 1.5F, 1.5F, 1.5F, 1.0F, 1.0F, 1.0F, 1.0F};
    private static final class_2338.class_2339 POS = new class_2338.class_2339();

    /**
     * Starting at 2 offsets this probe's cadence from OcclusionProbe, which starts at 0.
     */
    private static int counter = 2;

    private static WeakReference<Object> lastWorld = new WeakReference<>(null);
    private static boolean lastWorldSkyless;
    private static boolean failed;

    public static void tick() {
        if (failed) {
            return;
        }
        if (!SkyConfig.depthModelActive()) {
            // Depth model inactive: neutral targets
            SkyOrigin.setDepthTargets(0.0f, 0.0f);
            return;
        }
        // Runs once in every SAMPLE_INTERVAL calls; the neutral targets above are still sent on
        // every call.
        if (counter++ % SAMPLE_INTERVAL != 0) {
            return;
        }
        run();
    }

    /**
     * Samples immediately, and resets the counter so the regular cadence
     * continues from here.
     */
    public static void sampleNow() {
        // Set to 3 so the next tick test sees 3 and skips, and a sample falls due at 4, four ticks
        // after this one.
        counter = 3;
        if (failed) {
            return;
        }
        if (!SkyConfig.depthModelActive()) {
            SkyOrigin.setDepthTargets(0.0f, 0.0f);
            return;
        }
        run();
    }

    /**
     * Throwable is caught so no error reading the world reaches the sound tick; after one failure
     * both targets stay at 0 for the session.
     */
    private static void run() {
        try {
            float[] reading = measure();
            // Each feature switch zeroes its own reading
            SkyOrigin.setDepthTargets(
                    SkyConfig.depthAcoustics ? reading[0] : 0.0f,
                    SkyConfig.underwaterAcoustics ? reading[1] : 0.0f);
        } catch (Throwable t) {
            // Disable the probe after the first failure and log it once
            failed = true;
            SkyOrigin.setDepthTargets(0.0f, 0.0f);
            IxraRenClient.LOGGER.error("Depth acoustics disabled: could not read the world", t);
        }
    }

    /** [0] depth reading, [1] underwater reading, both in [0,1]. */
    private static float[] measure() {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        class_746 player = client.field_1724;
        if (world == null || player == null) {
            return new float[]{0.0f, 0.0f};
        }

        // Re-evaluate the skyless flag whenever the world object changes
        if (lastWorld.get() != world) {
            lastWorld = new WeakReference<>(world);
            // Kept by weak reference so an unloaded world can be collected; the flag is recomputed
            // only when a different world object appears.
            lastWorldSkyless = SkyConfig.isSkyless(String.valueOf(world.method_27983().method_29177()));
        }

        int px = (int) Math.floor(player.method_23317());
        int pz = (int) Math.floor(player.method_23321());
        double eyeY = player.method_23320();
        int eyeBlockY = (int) Math.floor(eyeY);

        float waterBlocks = 0.0f;
        float water = 0.0f;
        if (player.method_5869()) {
            waterBlocks = waterDepth(world, px, eyeBlockY, pz, eyeY);
            // Starts at WATER_BASE as soon as the eye is submerged and approaches 1; at
            // underwaterFullBlocks of water the exponential term is e^-2.2, about 0.89 of the way.
            water = WATER_BASE + (1.0f - WATER_BASE) * (1.0f
                    - (float) Math.exp(-waterBlocks * 2.2f / SkyConfig.underwaterFullBlocks));
        }

        float depth = 0.0f;
        if (!lastWorldSkyless) {
            float remainder = 0.0f;
            float total = 0.0f;
            for (int i = 0; i < COLUMNS.length; i++) {
                remainder += skyDistance(world, px + COLUMNS[i][0], eyeBlockY,
                        pz + COLUMNS[i][1], eyeY) * WEIGHTS[i];
                total += WEIGHTS[i];
            }

            // The part of the distance covered by water does not count as depth
            remainder = Math.max(0.0f, remainder / total - waterBlocks);
            float start = SkyConfig.depthStartBlocks;
            // The range is never below 1 block, so a full setting at or below start cannot divide
            // by zero or go negative.
            float range = Math.max(SkyConfig.depthFullBlocks, start + 1.0f) - start;
            depth = clamp01((remainder - start) / range);
        }

        return new float[]{depth, clamp01(water)};
    }

    /** Blocks of water above the eye, less a small surface trim. */
    private static float waterDepth(class_1922 world, int px, int eyeBlockY, int pz, double eyeY) {
        int water = 0;
        // Counts water blocks upward from the eye's block up to MAX_SCAN and stops at the first
        // block with no fluid.
        for (int y = eyeBlockY; y <= eyeBlockY + MAX_SCAN; y++) {
            if (world.method_8320(POS.method_10103(px, y, pz)).method_26227().method_15769()) {
                break;
            }
            water++;
        }
        return Math.max(0.0f, (float) (eyeBlockY + water - eyeY) - WATER_SURFACE_TRIM);
    }

    /**
     * Blocks between the eye and the top of the highest solid or fluid block in
     * the column, leaves ignored; 0 if there is none.
     */
    private static float skyDistance(class_1922 world, int cx, int eyeBlockY, int cz, double eyeY) {
        // Scans the full range without stopping, so roofY ends at the highest matching block, not
        // the nearest one.
        int roofY = Integer.MIN_VALUE;
        for (int y = eyeBlockY; y <= eyeBlockY + MAX_SCAN; y++) {
            class_2680 state = world.method_8320(POS.method_10103(cx, y, cz));
            if (state.method_26215()) {
                continue;
            }
            if (state.method_26204() instanceof class_2397) {
                continue;
            }
            if (state.method_51366() || !state.method_26227().method_15769()) {
                roofY = y;
            }
        }
        // Measured to the top face of the roof block, so the distance includes the roof block
        // itself.
        return roofY == Integer.MIN_VALUE ? 0.0f : Math.max(0.0f, (float) (roofY + 1 - eyeY));
    }

    private static float clamp01(float v) {
        return Math.max(0.0f, Math.min(1.0f, v));
    }
}
