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
 * Feeds {@link SkyOrigin} the occlusion above the player: the blocks over a
 * weighted set of columns around the eye, sampled every
 * {@link #SAMPLE_INTERVAL} ticks while music plays. Also drives
 * {@link DepthProbe}. Any failure to read the world disables the probe.
 */
public final class OcclusionProbe {
    private OcclusionProbe() {
    }

    /** Vertical scan limit above the listener. */
    private static final int MAX_SCAN = 192;

    /** Column mass at which the scan of a column stops. */
    private static final float MASS_CAP = 48.0f;

    private static final int SAMPLE_INTERVAL = 4;

    private static final int[][] COLUMNS = {{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {2, -2}, {-2, 2},
            {-2, -2}, {6, 0}, {-6, 0}, {0, 6}, {0, -6}, {4, 4}, {4, -4}, {-4, 4}, {-4, -4}};
    private static final float[] WEIGHTS = {3.0F, 1.5F, 1.5F, 1.5F, 1.5F, 1.0F, 1.0F, 1.0F, 1.0F, 0.6F, 0.6F, 0.6F,
            0.6F, 0.6F, 0.6F, 0.6F, 0.6F};
    private static final class_2338.class_2339 POS = new class_2338.class_2339();

    private static int counter = 0;

    private static WeakReference<Object> lastWorld = new WeakReference<>(null);
    private static boolean lastWorldSkyless = false;
    private static boolean failed = false;

    public static void tick() {
        DepthProbe.tick();

        // DepthProbe has already ticked, so a failure here leaves depth sampling running.
        if (failed) {
            return;
        }
        if (!SkyConfig.occlusion) {
            SkyOrigin.setOcclusionTarget(0.0f);
            return;
        }
        if (counter++ % SAMPLE_INTERVAL != 0) {
            return;
        }
        try {
            SkyOrigin.setOcclusionTarget(measure());
        } catch (Throwable t) {
            failed = true;
            SkyOrigin.setOcclusionTarget(0.0f);
            IxraRenClient.LOGGER.error("Sky occlusion disabled: could not read the world", t);
        }
    }

    /**
     * Samples immediately, when a music sound starts.
     *
     * <p>The counter is set rather than advanced, so the regular
     * {@code SAMPLE_INTERVAL} cadence continues from this sample.
     */
    public static void sampleNow() {
        DepthProbe.sampleNow();

        // Set to 1 so the next test sees 1 and skips, and a sample falls due at 4, four ticks
        // after this one.
        counter = 1;
        if (failed || !SkyConfig.occlusion) {
            return;
        }
        try {
            SkyOrigin.setOcclusionTarget(measure());
        } catch (Throwable t) {
            failed = true;
            SkyOrigin.setOcclusionTarget(0.0f);
            IxraRenClient.LOGGER.error("Sky occlusion disabled: could not read the world", t);
        }
    }

    private static float measure() {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        class_746 player = client.field_1724;
        if (world == null || player == null) {
            return 0.0f;
        }

        // Re-evaluate the skyless flag whenever the world object changes
        if (lastWorld.get() != world) {
            lastWorld = new WeakReference<>(world);
            lastWorldSkyless = SkyConfig.isSkyless(String.valueOf(world.method_27983().method_29177()));
        }
        // Skyless worlds always report no occlusion.
        if (lastWorldSkyless) {
            return 0.0f;
        }

        int px = (int) Math.floor(player.method_23317());
        int pz = (int) Math.floor(player.method_23321());
        int py = (int) Math.floor(player.method_23320());

        float weightedMass = 0.0f;
        float totalWeight = 0.0f;
        for (int i = 0; i < COLUMNS.length; i++) {
            // Seventeen columns in rings at 0, 2, 4 and 6 blocks, weighted toward the centre.
            weightedMass += column(world, px + COLUMNS[i][0], py,
                    pz + COLUMNS[i][1]) * WEIGHTS[i];
            totalWeight += WEIGHTS[i];
        }
        return clamp01(weightedMass / totalWeight);
    }

    /** Occluded fraction [0..1] of one column above y. */
    private static float column(class_1922 world, int x, int py, int z) {
        float mass = 0.0f;
        int leaves = 0;
        for (int y = py; y <= py + MAX_SCAN; y++) {
            class_2680 state = world.method_8320(POS.method_10103(x, y, z));
            if (state.method_26215()) {
                continue;
            }
            if (state.method_26204() instanceof class_2397) {
                leaves++;
            } else if (state.method_51366()) {
                mass += state.method_26216() ? 1.0f : 0.5f;
                // Stops the scan early once the column is heavy enough; beyond this the opaque
                // term is already about 0.996.
                if (mass >= MASS_CAP) {
                    break;
                }
            }
        }
        return combine(mass, leaves);
    }

    /**
     * Blends the opaque column mass with a leaf term capped at 0.15, as
     * {@code 1 - (1 - leaves) * (1 - opaque)}. No mass gives no opaque term;
     * the opaque term approaches 1 as the mass grows.
     */
    static float combine(float mass, int leaves) {
        // The +2 offset gives even a single block a notable term: mass 1 yields 1 - e^(-1/3),
        // about 0.28.
        float opaque = mass <= 0.0f ? 0.0f : 1.0f - (float) Math.exp(-(mass + 2.0f) / 9.0f);
        // Each leaf block adds 0.04, up to 0.15 at four or more leaves.
        float leafTerm = Math.min(0.15f, 0.04f * leaves);
        return 1.0f - (1.0f - leafTerm) * (1.0f - opaque);
    }

    private static float clamp01(float v) {
        return Math.max(0.0f, Math.min(1.0f, v));
    }
}
