package com.ixraren;

import com.ixraren.mixin.ChannelAccessor;
import com.ixraren.occlusion.OcclusionModel;
import com.ixraren.occlusion.SkyOcclusion;

import net.minecraft.class_4224;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * Wires a music channel into the EFX chain: a filtered direct path, a reverb send and an
 * echo send (when the device offers a second auxiliary send). The direct path and the wet
 * sends each have their own low-pass filter, driven by an {@link OcclusionModel.Params}.
 *
 * <p>Two routing modes:
 * <ul>
 *   <li>{@link #attach} — uses the current {@link SkyOcclusion} state.</li>
 *   <li>{@link #attachUnoccluded} — bypasses the model and uses {@link OcclusionModel.Params#OPEN}.</li>
 * </ul>
 *
 * <p>The effects are built lazily against the current OpenAL context and rebuilt when the
 * context changes. If the device lacks {@code ALC_EXT_EFX}, has no auxiliary sends, or any
 * EFX call fails, the mod disables itself for the rest of the session.
 */
public final class EtherealAudio {
    /**
     * Zero means no effects have been built yet for any context.
     */
    private static long contextHandle = 0L;

    private static int reverbEffect;
    private static int echoEffect;

    private static int reverbSlot;
    private static int echoSlot;

    private static int directFilter;
    private static int wetFilter;

    private static int availableSends;
    private static boolean unsupported;

    /** Last reverb decay actually written to the EFX effect (seconds, after occlusion scale). */
    private static float appliedDecay;

    private EtherealAudio() {}

    /** Routes {@code channel} using the current shared sky-occlusion state. */
    public static void attach(class_4224 channel) {
        route(channel, SkyOcclusion.current());
    }

    /** Routes {@code channel} with the open (unoccluded) parameters. */
    public static void attachUnoccluded(class_4224 channel) {
        route(channel, OcclusionModel.Params.OPEN);
    }

    private static void route(class_4224 channel, OcclusionModel.Params params) {
        if (!EtherealConfig.enabled || unsupported) {
            return;
        }
        try {
            if (!ensureEffects()) {
                return;
            }
            int source = ((ChannelAccessor) channel).ethereal$getSource();
            // Clears any stale error so the check after the routing calls only reports errors
            // raised by this routing.
            AL10.alGetError();

            updateFilters(params);
            updateReverbDecay(params);

            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, directFilter);
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, reverbSlot, 0, wetFilter);
            // Send index 1 exists only when the device grants at least two sends, so the echo path
            // is skipped on single-send devices.
            if (availableSends > 1) {
                AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, echoSlot, 1, wetFilter);
            }

            int err = AL10.alGetError();
            if (err != AL10.AL_NO_ERROR) {
                IxraRenClient.LOGGER.warn("OpenAL error 0x{} while routing music source", Integer.toHexString(err));
            }
        } catch (Throwable t) {
            unsupported = true;
            IxraRenClient.LOGGER.error("Ethereal Echo disabled: EFX is not usable on this audio setup", t);
        }
    }

    private static void updateFilters(OcclusionModel.Params p) {
        // Gains are clamped to 0 to 1 before reaching the low-pass filters, whatever the occlusion
        // model returns.
        EXTEfx.alFilterf(directFilter, EXTEfx.AL_LOWPASS_GAIN, clamp(p.dryGain(), 0f, 1f));
        EXTEfx.alFilterf(directFilter, EXTEfx.AL_LOWPASS_GAINHF, clamp(p.dryHf(), 0f, 1f));
        EXTEfx.alFilterf(wetFilter, EXTEfx.AL_LOWPASS_GAIN, clamp(p.wetGain(), 0f, 1f));
        EXTEfx.alFilterf(wetFilter, EXTEfx.AL_LOWPASS_GAINHF, clamp(p.wetHf(), 0f, 1f));
    }

    /**
     * Rewrites the reverb effect's decay time to {@code config.decay * p.decayScale()} only when
     * the scaled value has moved meaningfully, then re-binds the effect to its slot so OpenAL
     * picks up the new properties.
     */
    private static void updateReverbDecay(OcclusionModel.Params p) {
        // The product is clamped to 0.1 to 20 seconds, e.g. 8.0s times a scale of 0.5 gives 4.0s.
        float target = clamp(EtherealConfig.reverbDecaySeconds * p.decayScale(), 0.1f, 20f);
        // Re-bind only when meaningfully different (~4%) to keep per-frame chatter low.
        if (Math.abs(target - appliedDecay) < appliedDecay * 0.04f) {
            return;
        }
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_TIME, target);
        // Re-attaching the effect to the slot is what makes the slot take up the changed decay
        // time; editing the effect alone is not enough.
        EXTEfx.alAuxiliaryEffectSloti(reverbSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverbEffect);
        appliedDecay = target;
    }

    private static boolean ensureEffects() {
        long ctx = ALC10.alcGetCurrentContext();
        if (ctx == 0L) {
            return false;
        }
        // Effects are reused only while the same context is current; a new context handle forces a
        // full rebuild, since effect, slot and filter names belong to the context that made them.
        if (ctx == contextHandle && reverbSlot != 0 && directFilter != 0) {
            return true;
        }

        long device = ALC10.alcGetContextsDevice(ctx);
        if (!ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")) {
            unsupported = true;
            IxraRenClient.LOGGER.warn("This OpenAL device has no EFX support; Ethereal Echo is inactive.");
            return false;
        }
        // The device reports how many auxiliary sends each source may use; with only one send the
        // echo slot is built but never wired to a source.
        availableSends = ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS);
        if (availableSends < 1) {
            unsupported = true;
            IxraRenClient.LOGGER.warn("No auxiliary sends available; Ethereal Echo is inactive.");
            return false;
        }

        // Clears earlier errors so a failure in any of the three build steps below is caught by
        // the single check that follows them.
        AL10.alGetError();
        buildReverb();
        buildEcho();
        buildFilters();
        if (AL10.alGetError() != AL10.AL_NO_ERROR) {
            unsupported = true;
            IxraRenClient.LOGGER.warn("Failed to build EFX effects; Ethereal Echo is inactive.");
            return false;
        }

        contextHandle = ctx;
        IxraRenClient.LOGGER.info("Ethereal Echo effects ready ({} aux sends per source).", availableSends);
        return true;
    }

    private static void buildFilters() {
        // Low-pass filter for the direct (dry) path.
        directFilter = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(directFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);

        // Low-pass filter for the wet sends.
        wetFilter = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(wetFilter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
    }

    private static void buildReverb() {
        reverbEffect = EXTEfx.alGenEffects();
        EXTEfx.alEffecti(reverbEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);

        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DENSITY, 1.0f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DIFFUSION, 1.0f);
        // With the default wetIntensity of 1.5, 0.7 times 1.5 gives 1.05, which the clamp holds at
        // 1.0.
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAIN, clamp(0.7f * EtherealConfig.wetIntensity, 0f, 1f));
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAINHF, 0.8f);
        // Decay time is rewritten on each attach via updateReverbDecay; initialise to the
        // configured value.
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_TIME, EtherealConfig.reverbDecaySeconds);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_HFRATIO, EtherealConfig.reverbHighFreqRatio);
        // Reflection and late-reverb gains scale with wetIntensity, so wet=0 silences them.
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_GAIN, clamp(1.0f * EtherealConfig.wetIntensity, 0f, 3.16f));
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, 0.04f);
        // With the default wetIntensity of 1.5 this gives 5.25, inside the 0 to 10 clamp.
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, clamp(3.5f * EtherealConfig.wetIntensity, 0f, 10f));
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_DELAY, 0.06f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_AIR_ABSORPTION_GAINHF, 0.994f);
        EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_ROOM_ROLLOFF_FACTOR, 0.0f);
        // Limit the high-frequency decay time according to air absorption.
        EXTEfx.alEffecti(reverbEffect, EXTEfx.AL_REVERB_DECAY_HFLIMIT, AL10.AL_TRUE);
        // Records the decay just written so the first update compares against it rather than
        // against zero.
        appliedDecay = EtherealConfig.reverbDecaySeconds;

        reverbSlot = EXTEfx.alGenAuxiliaryEffectSlots();
        EXTEfx.alAuxiliaryEffectSlotf(reverbSlot, EXTEfx.AL_EFFECTSLOT_GAIN, EtherealConfig.reverbLevel);
        EXTEfx.alAuxiliaryEffectSloti(reverbSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverbEffect);
    }

    private static void buildEcho() {
        echoEffect = EXTEfx.alGenEffects();
        EXTEfx.alEffecti(echoEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_ECHO);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_DELAY, EtherealConfig.echoDelay);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_LRDELAY, 0.4f);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_DAMPING, EtherealConfig.echoDamping);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_FEEDBACK, EtherealConfig.echoFeedback);
        EXTEfx.alEffectf(echoEffect, EXTEfx.AL_ECHO_SPREAD, -0.6f);

        echoSlot = EXTEfx.alGenAuxiliaryEffectSlots();
        EXTEfx.alAuxiliaryEffectSlotf(echoSlot, EXTEfx.AL_EFFECTSLOT_GAIN, EtherealConfig.echoLevel);
        EXTEfx.alAuxiliaryEffectSloti(echoSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, echoEffect);
    }

    /**
     * Returns min when v is below min and max when v is above max.
     */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
