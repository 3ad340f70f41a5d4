package com.ixraren.occlusion;

/**
 * Minecraft-free acoustic model of how enclosed a listener is, derived from the
 * material around them.
 *
 * <p>It works against an abstract {@link Blocks} field that maps a block coordinate
 * to a {@link Kind}, samples the local openness around the listener, and converts
 * that openness into an EFX parameter set.
 *
 * <p>The pipeline is:
 * <ol>
 *   <li>{@link #sample} — a zenith column plus {@link #DIRS} rays, each attenuated by
 *       absorption, averaged into openness, plus rock thickness overhead.</li>
 *   <li>{@link #toParams} — openness → dry/wet gain, HF, and decay parameters,
 *       scaled by the user {@code strength} so 0 collapses every value to identity.</li>
 * </ol>
 */
public final class OcclusionModel {

    /** How a block shapes sound passing around the listener. */
    public enum Kind {
        /** Open space. Contributes no occlusion and no rock. */
        AIR(0.0f, 0.0f),
        /** Foliage — light absorption, no rock. */
        LEAVES(0.10f, 0.0f),
        /** Full-cube but not opaque block. */
        GLASS(0.06f, 0.0f),
        /** Fluid-bearing block without a collision shape. */
        WATER(0.12f, 0.0f),
        /** Block with a partial shape (slabs, stairs, fences) — counts as half rock. */
        PARTIAL(0.30f, 0.50f),
        /** Full opaque block — counts as sealing rock. */
        SOLID(0.40f, 1.0f);

        /** Acoustic energy removed per block of travel. */
        public final float absorption;
        /** Sealing-rock units contributed overhead. */
        public final float rock;

        /**
         * Absorption values are summed per block crossed and fed to exp(-sum), so a SOLID block
         * (0.40) passes about 67% of the energy.
         */
        Kind(float absorption, float rock) {
            this.absorption = absorption;
            this.rock = rock;
        }
    }

    /** Abstract voxel query: the {@link Kind} of the block at the given coordinate. */
    public interface Blocks {
        Kind at(int x, int y, int z);
    }

    /** Output of {@link #sample}. {@code openness} is in [0, 1] (1 = clear in every
     *  direction); {@code rock} is the total sealing-rock thickness overhead. */
    public record Sample(float openness, float rock) {
        /**
         * Full openness and no rock gives all-identity params, because the log of 1 is 0 and makes
         * muffle 0.
         */
        public static final Sample OPEN = new Sample(1.0f, 0.0f);
    }

    /** EFX parameter set produced by {@link #toParams}. Identity (all 1.0) means no
     *  processing. */
    public record Params(float dryGain, float dryHf, float wetGain, float wetHf, float decayScale) {
        public static final Params OPEN = new Params(1f, 1f, 1f, 1f, 1f);

        /** True if any parameter differs from {@code o} by more than {@code eps}
         *  (the decay scale by more than twice that). */
        public boolean differs(Params o, float eps) {
            // Decay scale gets double the tolerance, so with eps 0.004 it must move more than
            // 0.008 to count as a change.
            return Math.abs(dryGain - o.dryGain) > eps
                || Math.abs(dryHf - o.dryHf) > eps
                || Math.abs(wetGain - o.wetGain) > eps
                || Math.abs(wetHf - o.wetHf) > eps
                || Math.abs(decayScale - o.decayScale) > (eps * 2f);
        }
    }

    // ---- Sample geometry ----

    /**
     * Sample directions: index 0 is the zenith and carries the highest weight,
     * followed by two rings of six rays at 30° and 60° from vertical.
     */
    private static final float[][] DIRS;
    private static final float[] WEIGHTS;
    private static final float TOTAL_WEIGHT;

    /** Length of the upward zenith trace; also bounds the rock thickness reading. */
    private static final int VERTICAL_CAP = 400;
    /** Ray step (blocks). */
    private static final float STEP = 0.5f;
    /** Absorption cut-off: a ray stops once this much energy has been absorbed. exp(-5)
     *  ≈ 0.0067 — past this the remaining contribution is negligible. */
    private static final float ABSORPTION_CUTOFF = 5.0f;

    private static float[] dir(double theta, double azimuth) {
        return new float[] {
            (float) (Math.sin(theta) * Math.cos(azimuth)),
            (float) Math.cos(theta),
            (float) (Math.sin(theta) * Math.sin(azimuth))
        };
    }

    static {
        // There are 13 rays with weights 4 + 6×1 + 6×0.5, so TOTAL_WEIGHT is 13 and the zenith
        // carries about 31% of the mean.
        int n = 1 + 6 + 6;
        DIRS = new float[n][];
        WEIGHTS = new float[n];
        int i = 0;
        // Zenith — heaviest weight.
        DIRS[i] = new float[] {0f, 1f, 0f};
        WEIGHTS[i++] = 4.0f;
        // Inner ring (30° from vertical).
        for (int k = 0; k < 6; k++) {
            double az = Math.toRadians(k * 60.0);
            double th = Math.toRadians(30.0);
            DIRS[i] = dir(th, az);
            WEIGHTS[i++] = 1.0f;
        }
        // Outer ring (60° from vertical), offset by 30° in azimuth.
        for (int k = 0; k < 6; k++) {
            double az = Math.toRadians(30.0 + k * 60.0);
            double th = Math.toRadians(60.0);
            DIRS[i] = dir(th, az);
            WEIGHTS[i++] = 0.5f;
        }
        float t = 0;
        for (float w : WEIGHTS) t += w;
        TOTAL_WEIGHT = t;
    }

    private OcclusionModel() {}

    // ---- Sampling ----

    /**
     * Samples the local volume around {@code (ex, ey, ez)} (eye position, blocks).
     * Each non-zenith ray is walked in {@link #STEP} increments up to {@code range}
     * blocks, or until its absorption exceeds {@link #ABSORPTION_CUTOFF}; it
     * contributes {@code exp(-absorption)} to the weighted mean. Rock is accumulated
     * only along the zenith column, up to {@link #VERTICAL_CAP} blocks.
     */
    public static Sample sample(Blocks world, double ex, double ey, double ez, int range) {
        // floor() rounds toward negative infinity, so negative coordinates land in the correct
        // block, where a plain int cast would not.
        int bx = floor(ex), by = floor(ey), bz = floor(ez);
        float zenithAbsorb = 0f;
        float rock = 0f;

        // Zenith: walk up to the cap to measure total rock thickness.
        for (int y = by + 1; y <= by + VERTICAL_CAP; y++) {
            Kind k = world.at(bx, y, bz);
            zenithAbsorb += k.absorption;
            rock += k.rock;
        }
        // The zenith contributes its transmission straight up.
        float weighted = WEIGHTS[0] * (float) Math.exp(-zenithAbsorb);

        // Remaining directions: stepped rays, absorption-attenuated.
        int maxSteps = (int) (range / STEP);
        for (int r = 1; r < DIRS.length; r++) {
            float[] d = DIRS[r];
            float absorb = 0f;
            // The start block is seeded as already visited, so the listener's own block is never
            // counted.
            int lx = bx, ly = by, lz = bz;
            for (int s = 1; s <= maxSteps; s++) {
                float t = s * STEP;
                int x = floor(ex + d[0] * t);
                int y = floor(ey + d[1] * t);
                int z = floor(ez + d[2] * t);
                // Only resolve the world when we cross into a new block.
                if (x != lx || y != ly || z != lz) {
                    lx = x; ly = y; lz = z;
                    Kind k = world.at(x, y, z);
                    absorb += k.absorption;
                    if (absorb > ABSORPTION_CUTOFF) break; // effectively sealed; stop walking
                }
            }
            weighted += WEIGHTS[r] * (float) Math.exp(-absorb);
        }
        // Every transmission is at most 1 and weights are positive, so openness stays within [0,
        // 1].
        return new Sample(weighted / TOTAL_WEIGHT, rock);
    }

    // ---- Params curves ----

    /**
     * Converts a {@link Sample} into an EFX parameter set, scaled by the user
     * {@code strength} (0 = identity / no processing).
     */
    public static Params toParams(Sample s, float strength, float rockScale) {
        // muffle: 0 (fully open) … 1 (openness of 0.02 or less), on a log scale.
        float muffle = clamp((float) (Math.log(Math.max(s.openness(), 1e-4f)) / Math.log(0.02)), 0f, 1f);

        // u: rock thickness beyond 2 blocks, saturating with rockScale.
        // deepCover scales it by muffle so rock overhead only counts when enclosed.
        float u = 1f - (float) Math.exp(-Math.max(0f, s.rock() - 2f) / Math.max(1f, rockScale));
        float deepCover = u * muffle;

        // 1) Dry HF — muffling lowers the HF; rock overhead pushes the floor lower.
        float hfFloor = lerp(0.06f, 0.02f, u);
        // With strength 0 the exponent is 0, so dryHf is 1 whatever the muffle.
        float dryHf = (float) Math.pow(hfFloor, muffle * strength);

        // 2) Dry gain — reduced with muffle and deep cover; bottoms out at 0.1.
        float gainExp = clamp((0.7f * (float) Math.pow(muffle, 1.3) + 0.5f * deepCover) * strength, 0f, 1f);
        // The base of 0.1 means gainExp 1 gives the 0.1 floor, and gainExp 0.5 gives about 0.32.
        float dryGain = (float) Math.pow(0.40f * 0.25f, gainExp);

        // 3) Wet gain — reduced with muffle, less so under deep cover.
        float wetGain = 1f - 0.3f * muffle * (1f - deepCover) * strength;

        // 4) Wet HF — lowered with muffle.
        float wetHf = (float) Math.pow(0.12f, 0.8f * muffle * strength);

        // 5) Decay scale — deep cover lengthens the tail; enclosure without rock
        //    shortens it.
        float decayScale = 1f + (0.5f * deepCover - 0.2f * muffle * (1f - deepCover)) * strength;

        return new Params(dryGain, dryHf, wetGain, wetHf, decayScale);
    }

    // ---- Helpers ----

    private static int floor(double v) {
        // The cast truncates toward zero, so -0.5 becomes 0, and the next line corrects it down to
        // -1.
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

}
