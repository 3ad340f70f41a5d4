package com.ixraren.occlusion;

import com.ixraren.EtherealAudio;
import com.ixraren.EtherealConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1113;
import net.minecraft.class_310;
import net.minecraft.class_4235;

/**
 * Scans the listener's surroundings every few ticks, smooths the result into an
 * {@link OcclusionModel.Params} set and pushes it to the tracked music voices.
 */
public final class SkyOcclusion {
    /**
     * A full scan runs on 1 tick in 4, and smoothing still runs every tick in between.
     */
    private static final int SCAN_INTERVAL_TICKS = 4;
    private static final float PUSH_EPSILON = 0.004f;
    private static final float TICK_SECONDS = 0.05f; // 20 TPS

    // Playing music voices that receive occlusion updates.
    private static final Map<class_1113, class_4235.class_4236> TRACKED = new ConcurrentHashMap<>();

    /**
     * volatile because current() is read from outside the tick thread, where attach callbacks may
     * run. The other fields are touched only from tick and track.
     */
    private static volatile OcclusionModel.Params current = OcclusionModel.Params.OPEN;
    private static OcclusionModel.Params lastPushed = OcclusionModel.Params.OPEN;
    private static OcclusionModel.Sample target = OcclusionModel.Sample.OPEN;
    private static float smoothOpenness = 1.0f;
    private static float smoothRock = 0.0f;
    private static boolean warm = false;
    private static int tickCounter = 0;

    private SkyOcclusion() {}

    public static OcclusionModel.Params current() { return current; }

    /** Registers a music voice. When not warm, scans and publishes immediately so
     *  {@link #current()} is up to date for the new voice. */
    public static void track(class_1113 instance, class_4235.class_4236 handle) {
        // When the first voice arrives after an idle period, warm is reset so stale smoothed
        // values are dropped and a snap scan happens.
        if (TRACKED.isEmpty()) {
            warm = false;
        }
        TRACKED.put(instance, handle);
        if (!warm) {
            rescan(class_310.method_1551(), true);
            // push=false records the params as already pushed, because the new voice gets them
            // through its own attach call.
            publish(false);
        }
    }

    /** Per-tick hook (from {@code Minecraft.method_1574}). */
    public static void tick(class_310 mc) {
        if (TRACKED.isEmpty()) { warm = false; return; }

        // Drops voices the sound manager no longer reports as active, so handles for stopped
        // sounds are never touched.
        TRACKED.keySet().removeIf(s -> !mc.method_1483().method_4877(s));
        if (TRACKED.isEmpty()) {
            warm = false;
            current = OcclusionModel.Params.OPEN;
            lastPushed = OcclusionModel.Params.OPEN;
            return;
        }

        // When disabled, tracked voices keep whatever params were last pushed.
        if (!EtherealConfig.enabled) return;

        if (!warm) {
            rescan(mc, true);
        } else {
            if (tickCounter++ % SCAN_INTERVAL_TICKS == 0) {
                rescan(mc, false);
            }
            // Exponential smoothing with time constant tau: tau 1s gives a ≈ 0.049 per tick. tau
            // is clamped to at least one tick so a stays at most about 0.63.
            float tau = Math.max(TICK_SECONDS, EtherealConfig.occlusionSmoothing);
            float a = 1f - (float) Math.exp(-TICK_SECONDS / tau);
            smoothOpenness += (target.openness() - smoothOpenness) * a;
            smoothRock += (target.rock() - smoothRock) * a;
        }
        publish(true);
    }

    private static void rescan(class_310 mc, boolean snap) {
        target = EtherealConfig.skyOcclusion ? SkyScanner.scan(mc) : OcclusionModel.Sample.OPEN;
        if (snap) {
            smoothOpenness = target.openness();
            smoothRock = target.rock();
            warm = true;
            // Setting the counter to 1 makes the next scan land 4 ticks after this snap.
            tickCounter = 1;
        }
    }

    /** Combines the smoothed sample into params and pushes to tracked music only. */
    private static void publish(boolean push) {
        OcclusionModel.Params p = OcclusionModel.toParams(new OcclusionModel.Sample(smoothOpenness, smoothRock),
            EtherealConfig.occlusionStrength, EtherealConfig.rockDepthScale);
        current = p;
        // Re-attaching every voice is skipped unless a value moved beyond the epsilon, which
        // limits OpenAL calls.
        if (push && p.differs(lastPushed, PUSH_EPSILON)) {
            lastPushed = p;
            for (class_4235.class_4236 h : TRACKED.values()) {
                h.method_19735(EtherealAudio::attach);
            }
        } else if (!push) {
            lastPushed = p;
        }
    }
}
