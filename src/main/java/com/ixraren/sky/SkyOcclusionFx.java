/*
 * Drives OpenAL EFX filtering for each sound source from its occlusion, depth and water amounts.
 * apply is the entry point: it first calls ensure, which builds two lowpass filters, a reverb
 * effect and slot, and an echo effect and slot (only when the device offers more than one
 * auxiliary send) for the current context. It then takes filter and effect values from
 * DepthAcoustics.compute, rewrites the effects only when those inputs moved, and sets the filters
 * and sends on the source. All handles and last-applied values are static state shared by every
 * source, and the failed flag turns the whole path off once set.
 */
package com.ixraren.sky;

import com.ixraren.EtherealConfig;
import com.ixraren.IxraRenClient;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * The OpenAL EFX occlusion engine: a lowpass on the direct signal plus a
 * lowpass on the auxiliary sends feeding a reverb slot, and an echo slot
 * when the device offers a second send. The filter and effect values come
 * from {@link DepthAcoustics}.
 */
final class SkyOcclusionFx {

    /**
     * Smallest change in occlusion, depth or water that rewrites the effects; for example
     * occlusion moving from 0.500 to 0.503 keeps the old effects, while 0.500 to 0.505 rewrites
     * them.
     */
    private static final float EFFECT_EPSILON = 0.004f;

    /**
     * Context the handles below were generated in; ensure compares it with the current context to
     * decide whether to rebuild.
     */
    private static long builtContext;
    private static boolean ready;
    /**
     * Never cleared in this class, so once set, apply returns at once for the rest of the run.
     */
    private static boolean failed;
    /**
     * Limits the runtime OpenAL error warning to a single log line.
     */
    private static boolean warnedRuntime;
    /**
     * Auxiliary sends per source reported by the device; send 0 feeds the reverb slot, and send 1
     * feeds the echo slot only when this is above 1.
     */
    private static int sends;
    private static int directFilter;
    private static int sendFilter;
    private static int reverbEffect;
    private static int reverbSlot;
    private static int echoEffect;
    private static int echoSlot;
    /**
     * NaN means nothing has been applied yet, which forces the first apply after each build to
     * configure the effects.
     */
    private static float appliedOcclusion = Float.NaN;
    private static float appliedDepth;
    private static float appliedWater;

    private SkyOcclusionFx() {
    }

    /** Per-frame update for one source; safe to call every tick. */
    static void apply(int source, float occlusion, float depth, float water) {
        if (failed || !ensure()) {
            return;
        }
        try {
            DepthAcoustics.Params fx = DepthAcoustics.compute(occlusion, depth, water);
            // Drain any earlier error so the check below only reports this source's calls.
            AL10.alGetError();
            // Only re-set the effect parameters when occlusion, depth or water actually moved.
            if (Float.isNaN(appliedOcclusion)
                    || Math.abs(fx.occlusion - appliedOcclusion) > EFFECT_EPSILON
                    || Math.abs(fx.depth - appliedDepth) > EFFECT_EPSILON
                    || Math.abs(fx.water - appliedWater) > EFFECT_EPSILON) {
                configureEffects(fx);
                appliedOcclusion = fx.occlusion;
                appliedDepth = fx.depth;
                appliedWater = fx.water;
            }
            // The losses are in positive decibels and are negated into gains; a 6 dB loss gives a
            // gain of about 0.5.
            EXTEfx.alFilterf(directFilter, EXTEfx.AL_LOWPASS_GAIN, fromDb(-fx.directLossDb));
            EXTEfx.alFilterf(directFilter, EXTEfx.AL_LOWPASS_GAINHF, fromDb(-fx.directHfDb));
            // The filter is attached only past small thresholds; below them AL_FILTER_NULL leaves
            // the direct path unfiltered.
            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER,
                    (fx.directLossDb > 0.05f || fx.directHfDb > 0.1f) ? directFilter : EXTEfx.AL_FILTER_NULL);
            EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAIN, fromDb(-fx.sendLossDb));
            EXTEfx.alFilterf(sendFilter, EXTEfx.AL_LOWPASS_GAINHF, fromDb(-fx.sendHfDb));
            // Same choice for the sends, with lower thresholds; the reverb and echo sends share
            // this one filter.
            int sendFilterId = (fx.sendLossDb > 0.02f || fx.sendHfDb > 0.05f)
                    ? sendFilter : EXTEfx.AL_FILTER_NULL;
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, reverbSlot, 0, sendFilterId);
            if (sends > 1) {
                AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, echoSlot, 1, sendFilterId);
            }
            // Runtime errors are only logged, not treated as fatal, unlike exceptions below.
            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR && !warnedRuntime) {
                warnedRuntime = true;
                IxraRenClient.LOGGER.warn("OpenAL error 0x{} while applying sky acoustics", Integer.toHexString(error));
            }
        } catch (Throwable ex) {
            // Any exception, including a missing native call, switches sky acoustics off for good.
            failed = true;
            IxraRenClient.LOGGER.error("Sky acoustics disabled after an OpenAL failure", ex);
        }
    }

    /**
     * Rewrites the reverb effect (and the echo effect and its slot gain, when a
     * second send exists) from a fresh {@link DepthAcoustics.Params} and
     * re-attaches the effects to their slots.
     */
    private static void configureEffects(DepthAcoustics.Params fx) {
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DENSITY, 1.0f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DIFFUSION, 1.0f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAIN, fx.reverbGain);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAINHF, fx.reverbGainHf);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_TIME, fx.decay);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_HFRATIO, fx.decayHfRatio);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_GAIN, fx.reflectionsGain);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, fx.reflectionsDelay);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, fx.lateGain);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_DELAY, fx.lateDelay);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_AIR_ABSORPTION_GAINHF, fx.airAbsorption);
        // No distance-based room rolloff at the effect level.
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_ROOM_ROLLOFF_FACTOR, 0.0f);
        EXTEfx.alEffecti(reverbEffect, EXTEfx.AL_REVERB_DECAY_HFLIMIT, AL10.AL_TRUE);
        // An EFX slot takes the effect's parameters when the effect is attached, so re-attaching
        // is what makes the new values audible.
        EXTEfx.alAuxiliaryEffectSloti(reverbSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverbEffect);

        if (sends > 1) {
            // The echo delay comes from EtherealConfig rather than from the computed parameters,
            // and the left-right delay is fixed.
            EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_DELAY, EtherealConfig.echoDelay);
            EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_LRDELAY, 0.4f);
            EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_DAMPING, fx.echoDamping);
            EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_FEEDBACK, fx.echoFeedback);
            EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_SPREAD, fx.echoSpread);
            EXTEfx.alAuxiliaryEffectSlotf(echoSlot, EXTEfx.AL_EFFECTSLOT_GAIN, fx.echoSlotGain);
            EXTEfx.alAuxiliaryEffectSloti(echoSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, echoEffect);
        }
    }

    /** Builds the slots and filters once per context; rebuilds when the current context changes. */
    private static boolean ensure() {
        long context = ALC10.alcGetCurrentContext();
        // No current context returns false without setting failed, so a later call can still
        // build.
        if (context == 0L) {
            return false;
        }
        if (ready && context == builtContext) {
            return true;
        }
        try {
            long device = ALC10.alcGetContextsDevice(context);
            // A device without EFX sets failed, so the check is not repeated on every call.
            if (!ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")) {
                failed = true;
                IxraRenClient.LOGGER.warn("This OpenAL device has no EFX support; sky acoustics filtering is inactive.");
                return false;
            }
            sends = ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS);
            if (sends < 1) {
                failed = true;
                IxraRenClient.LOGGER.warn("No auxiliary sends available; sky acoustics filtering is inactive.");
                return false;
            }

            // Clears any earlier error so the check after building reports only these generation
            // calls.
            AL10.alGetError();
            directFilter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(directFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
            sendFilter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(sendFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);

            reverbEffect = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(reverbEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
            reverbSlot = EXTEfx.alGenAuxiliaryEffectSlots();
            // The reverb slot gain is set once here from EtherealConfig.reverbLevel;
            // configureEffects never changes it.
            EXTEfx.alAuxiliaryEffectSlotf(reverbSlot, EXTEfx.AL_EFFECTSLOT_GAIN, EtherealConfig.reverbLevel);

            if (sends > 1) {
                echoEffect = EXTEfx.alGenEffects();
                EXTEfx.alEffecti(echoEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_ECHO);
                echoSlot = EXTEfx.alGenAuxiliaryEffectSlots();
            }

            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR) {
                failed = true;
                IxraRenClient.LOGGER.warn("OpenAL error 0x{} building sky acoustics effects; filtering is inactive.", Integer.toHexString(error));
                return false;
            }
            builtContext = context;
            ready = true;
            // Resetting to NaN makes the next apply configure the effects in the newly built
            // context.
            appliedOcclusion = Float.NaN;
            IxraRenClient.LOGGER.info("Sky acoustics effects ready ({} aux sends per source).", sends);
            return true;
        } catch (Throwable ex) {
            failed = true;
            IxraRenClient.LOGGER.error("Sky acoustics disabled: EFX is not usable on this audio setup", ex);
            return false;
        }
    }

    /**
     * Converts decibels to an amplitude factor as 10^(db/20); for example -20 dB gives 0.1 and 0
     * dB gives 1.0.
     */
    private static float fromDb(float db) {
        return (float) Math.pow(10.0, db / 20.0);
    }
}
