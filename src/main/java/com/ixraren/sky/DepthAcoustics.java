/*
 * Maps an occlusion, a depth and an underwater reading onto one Params bundle of reverb, echo,
 * direct-path and send values. compute scales and clamps the readings, then either fills every
 * field through legacy from occlusion alone, or folds all three readings into an openness value.
 * That openness is eased with smooth and drives each value between a surface setting and a deep
 * target. No state is kept, and config is read afresh on every call.
 */
package com.ixraren.sky;

import com.ixraren.EtherealConfig;

/**
 * Turns the occlusion, depth and underwater readings into concrete reverb,
 * echo and direct-path parameters.
 */
final class DepthAcoustics {

    private DepthAcoustics() {
    }

    /**
     * Mutable result holder that both compute paths fill in full, except that legacy leaves depth
     * and water at their default of zero.
     */
    static final class Params {
        float occlusion;

        // Both readings effective after their scales.
        float depth;
        float water;

        /**
         * Openness in [0,1] that drives the interpolation; the legacy path copies the scaled
         * occlusion into it.
         */
        float space;

        float reverbGain;
        float reverbGainHf;
        float decay;
        float decayHfRatio;
        float reflectionsGain;
        float reflectionsDelay;
        float lateGain;
        float lateDelay;
        float airAbsorption;

        float echoDamping;
        float echoFeedback;
        float echoSpread;
        float echoSlotGain;

        // Direct path attenuation.
        float directLossDb;
        float directHfDb;

        float sendLossDb;
        float sendHfDb;

        float extraDistance;
        float radiusScale;
    }

    /** Raw readings; each is scaled where configured and clamped to [0,1]. */
    static Params compute(float rawOcclusion, float rawDepth, float rawWater) {
        Params params = new Params();
        // Example: raw 0.8 with strength 1.5 gives 1.2, which is clamped to 1.0.
        float occlusion = clamp(rawOcclusion * SkyConfig.occlusionStrength, 0.0f, 1.0f);
        params.occlusion = occlusion;

        // Depth model inactive: the occlusion reading alone, with no depth and no water
        if (!SkyConfig.depthModelActive()) {
            legacy(params, occlusion);
            return params;
        }

        float depth = clamp(rawDepth * SkyConfig.depthStrength, 0.0f, 1.0f);
        float water = clamp(rawWater, 0.0f, 1.0f);
        params.depth = depth;
        params.water = water;

        float wetIntensity = EtherealConfig.wetIntensity;
        float surfaceReverbScale = SkyConfig.surfaceReverbScale;

        // Combined openness: any of the occlusion, depth or water readings
        // opens the space, water at 85% strength
        float low = clamp(0.40f * occlusion * SkyConfig.occlusionReverbBoost, 0.0f, 1.0f);
        // Example: occlusion 0.5 with boost 1 gives low 0.2; with depth 0.5 and no water, space is
        // 1 - 0.8 * 0.5 * 1 = 0.6, and smooth turns that into 0.648.
        float space = 1.0f - (1.0f - low) * (1.0f - depth) * (1.0f - 0.85f * water);
        params.space = space;

        float eased = smooth(space);

        params.reverbGain = clamp(0.7f * wetIntensity, 0.0f, 1.0f);
        // The decay multiplier runs from surfaceReverbScale to deepDecayMultiplier; a 2 s base,
        // scales 1 and 3, and eased 0.648 give 2 * 2.296, about 4.59 s.
        params.decay = clamp(EtherealConfig.reverbDecaySeconds
                * lerp(surfaceReverbScale, SkyConfig.deepDecayMultiplier, eased), 0.1f, 20.0f);
        // Reflections rise from the surface level toward the 3.16 ceiling, then full water trims
        // them by 35%.
        params.reflectionsGain = clamp(lerp(clamp(1.0f * wetIntensity, 0.0f, 3.16f)
                * surfaceReverbScale, 3.16f, eased) * (1.0f - 0.35f * water), 0.0f, 3.16f);

        // Delays are snapped to 5 ms steps
        params.reflectionsDelay = clamp(quantize(0.040f + 0.120f * eased * (1.0f - 0.5f * water), 0.005f),
                0.0f, 0.3f);
        float maxLate = clamp(3.5f * wetIntensity, 0.0f, 10.0f);
        // The deep late gain keeps 70% of the headroom between maxLate and 10; wet intensity 1 and
        // surfaceReverbScale 1 give 3.5 at the surface and 8.05 when fully open.
        params.lateGain = clamp(lerp(maxLate * surfaceReverbScale, maxLate
                + (10.0f - maxLate) * 0.7f, eased), 0.0f, 10.0f);
        params.lateDelay = clamp(quantize(0.060f + 0.040f * eased, 0.005f), 0.0f, 0.1f);

        // High frequencies in the reverb fall as the space opens or water rises, and never drop
        // below 0.05.
        params.reverbGainHf = clamp(0.8f * (1.0f - 0.6f * eased)
                * (1.0f - 0.4f * water), 0.05f, 1.0f);
        params.decayHfRatio = clamp(EtherealConfig.reverbHighFreqRatio
                * (1.0f - 0.5f * eased) * (1.0f - 0.3f * water), 0.1f, 2.0f);
        params.airAbsorption = clamp(0.994f - 0.05f * eased - 0.03f * water, 0.892f, 1.0f);

        // Echo: more damping and feedback and a wider spread as the space
        // opens; water lowers its level
        float baseDamping = EtherealConfig.echoDamping;
        float baseFeedback = EtherealConfig.echoFeedback;
        params.echoDamping = clamp(lerp(baseDamping, 0.95f, eased), 0.0f, 0.99f);
        // Feedback is only raised, toward 0.85; a base at or above 0.85 is kept as it is.
        params.echoFeedback = clamp(baseFeedback + Math.max(0.0f, 0.85f - baseFeedback)
                * eased, 0.0f, 1.0f);
        params.echoSpread = clamp(-0.6f - 0.4f * eased, -1.0f, 1.0f);
        params.echoSlotGain = clamp(EtherealConfig.echoLevel
                * lerp(surfaceReverbScale, 1.0f, eased) * (1.0f - 0.5f * water), 0.0f, 1.0f);

        // Direct path: occlusion enters with a 1.3 exponent, totals are capped
        float directLoss = SkyConfig.occlusionDirectLossDb * (float) Math.pow(occlusion, 1.3)
                + SkyConfig.depthDirectLossDb * depth + SkyConfig.underwaterDirectLossDb * water;
        float directHf = SkyConfig.occlusionHighCutDb * occlusion
                + SkyConfig.depthHighCutDb * depth + SkyConfig.underwaterHighCutDb * water;
        params.directLossDb = Math.min(directLoss, 36.0f);
        params.directHfDb = Math.min(directHf, 60.0f);

        // Reverb send attenuation
        params.sendLossDb = 3.0f * occlusion + 3.0f * depth + 4.0f * water;
        params.sendHfDb = 14.0f * occlusion + 8.0f * depth + 22.0f * water;

        params.extraDistance = SkyConfig.depthDistanceBlocks * depth
                + SkyConfig.underwaterDistanceBlocks * water;
        params.radiusScale = 1.0f + SkyConfig.depthSpreadBoost * depth + 0.4f * water;
        return params;
    }

    /** The occlusion-only reading, for when the depth model is inactive. */
    private static void legacy(Params params, float occlusion) {
        float wetIntensity = EtherealConfig.wetIntensity;
        // open is linear, not eased, and is not clamped, so a boost above 1 can push it past 1;
        // the clamps on each result then bound the values.
        float open = occlusion * SkyConfig.occlusionReverbBoost;
        float maxRefl = clamp(1.0f * wetIntensity, 0.0f, 3.16f);
        float maxLate = clamp(3.5f * wetIntensity, 0.0f, 10.0f);

        params.reverbGain = clamp(0.7f * wetIntensity, 0.0f, 1.0f);
        params.reverbGainHf = clamp(0.8f * (1.0f - 0.45f * open), 0.0f, 1.0f);
        params.decay = clamp(EtherealConfig.reverbDecaySeconds * (1.0f + 1.2f * open), 0.1f, 20.0f);
        params.decayHfRatio = clamp(EtherealConfig.reverbHighFreqRatio * (1.0f - 0.45f * open), 0.1f, 2.0f);
        params.reflectionsGain = clamp(maxRefl + (3.16f - maxRefl) * open, 0.0f, 3.16f);
        // Delays and air absorption stay at the values the active path gives at zero openness and
        // no water.
        params.reflectionsDelay = 0.040f;
        params.lateGain = clamp(maxLate + (10.0f - maxLate) * 0.7f * open, 0.0f, 10.0f);
        params.lateDelay = 0.060f;
        params.airAbsorption = 0.994f;

        params.echoDamping = clamp(EtherealConfig.echoDamping
                + (0.95f - EtherealConfig.echoDamping) * occlusion, 0.0f, 0.99f);
        params.echoFeedback = EtherealConfig.echoFeedback;
        params.echoSpread = -0.6f;
        params.echoSlotGain = clamp(EtherealConfig.echoLevel * (1.0f - 0.35f * occlusion), 0.0f, 1.0f);

        params.directLossDb = SkyConfig.occlusionDirectLossDb * (float) Math.pow(occlusion, 1.3);
        params.directHfDb = SkyConfig.occlusionHighCutDb * occlusion;
        params.sendLossDb = 3.0f * occlusion;
        params.sendHfDb = 14.0f * occlusion;
        params.extraDistance = 0.0f;
        params.radiusScale = 1.0f;
        params.space = occlusion;
    }

    /** smoothstep: continuous in value and first derivative. */
    static float smooth(float x) {
        // Clamping first makes inputs outside [0,1] return exactly 0 or 1; smooth(0.6) is 0.648.
        x = clamp(x, 0.0f, 1.0f);
        return x * x * (3.0f - 2.0f * x);
    }

    private static float quantize(float value, float step) {
        // Math.round rounds halves upward and returns an int, which is scaled back by step.
        return Math.round(value / step) * step;
    }

    static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    static float clamp(float value, float min, float max) {
        // A NaN value passes through, since Math.min and Math.max return NaN for it.
        return Math.max(min, Math.min(max, value));
    }
}
