package com.ixraren.sky;

import com.ixraren.EtherealConfig;
import com.ixraren.IxraRenClient;
import com.ixraren.mixin.ChannelAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_4224;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTSourceDistanceModel;
import org.lwjgl.openal.EXTSourceRadius;
import org.lwjgl.openal.SOFTSourceSpatialize;

/**
 * Lifts the music up into the sky itself.
 *
 * <p>For every channel we own this turns listener-relative positioning off and parks the source at a
 * point {@link SkyConfig#startHeight sky-height blocks} above the listener, then smoothly scrolls it down
 * to {@link SkyConfig#restHeight} over {@link SkyConfig#descendSeconds}.
 *
 * <p>OpenAL is driven directly through {@link AL10 LWJGL's OpenAL} with the raw source id kept on
 * {@link ChannelAccessor}. Stereo sources are only positioned thanks to {@code AL_SOFT_source_spatialize};
 * on a failure the source is reverted to listener-relative at the origin.
 */
public final class SkyOrigin {

    /** Channels we own: OpenAL source id &rarr; per-track state. */
    private static final Map<Integer, Track> TRACKS = new ConcurrentHashMap<>();

    /** Identity + capabilities of the context the extension checks below were run against. */
    private static long capsContext = 0L;
    private static boolean canSpatialize;
    private static boolean canRadius;
    private static boolean canSourceDistanceModel;

    /** Set once OpenAL fails on us; remembered so we stop trying. */
    private static boolean broken;

    /*
     * Latest muffling targets, published from outside and followed smoothly by every owned track.
     */
    private static volatile float occlusionTarget = 0.0F;
    private static volatile float depthTarget = 0.0F;
    private static volatile float waterTarget = 0.0F;

    private SkyOrigin() {}

    /** OpenAL source id of {@code channel}. */
    private static int idOf(class_4224 channel) {
        return ((ChannelAccessor) channel).ethereal$getSource();
    }

    public static void setOcclusionTarget(float occlusion)
    {
        occlusionTarget = occlusion;
    }

    public static void setDepthTargets(float depth, float water)
    {
        depthTarget = depth;
        waterTarget = water;
    }

    /** Whether {@code sourceId} is currently owned by the sky origin. */
    public static boolean owns(int sourceId) {
        return TRACKS.containsKey(sourceId);
    }

    /** Stops tracking {@code sourceId}. */
    public static void release(int sourceId) {
        TRACKS.remove(sourceId);
    }

    /** Whether any muffling effect would act on an owned source. */
    private static boolean fxActive()
    {
        return SkyConfig.occlusion || SkyConfig.depthModelActive();
    }

    /** Lift the sound on {@code channel} into the sky and start tracking it. */
    public static void begin(class_4224 channel) {
        // Once broken, begin does nothing for the rest of the session, even if config flags
        // change.
        if (broken || !SkyConfig.skyOrigin || !EtherealConfig.enabled) return;
        int id = idOf(channel);
        try {
            if (!ensureCaps()) return;

            // Drain stale errors so the check below is about our own calls.
            AL10.alGetError();

            // Relative OFF: a positioned source. SPATIALIZE forces panning even if the channel is stereo.
            AL10.alSourcei(id, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
            AL10.alSourcei(id, SOFTSourceSpatialize.AL_SOURCE_SPATIALIZE_SOFT, 1);

            if (canSourceDistanceModel) {
                float rest = SkyConfig.restHeight;
                // Max distance is kept at least one block above the reference distance, so the
                // linear model always has a non-empty range even when startHeight is set at or
                // below restHeight.
                float start = Math.max(SkyConfig.startHeight, rest + 1.0F);
                // Linear, clamped falloff between rest and start height: the descent becomes a steady swell,
                // from startGain at the top to full loudness at rest.
                AL10.alSourcei(id, AL10.AL_DISTANCE_MODEL, AL11.AL_LINEAR_DISTANCE_CLAMPED);
                AL10.alSourcef(id, AL10.AL_REFERENCE_DISTANCE, rest);
                AL10.alSourcef(id, AL10.AL_MAX_DISTANCE, start);
                // With rolloff 1 - startGain the clamped linear model gives gain startGain at max
                // distance and 1 at the reference distance; for example startGain 0.4 gives
                // rolloff 0.6, so the top of the descent plays at 0.4 and rest plays at full
                // volume.
                AL10.alSourcef(id, AL10.AL_ROLLOFF_FACTOR, 1.0F - SkyConfig.startGain);
            }

            Track track = new Track();
            // Start from the current targets rather than from unmuffled.
            track.occlusion = occlusionTarget;
            track.depth = depthTarget;
            track.water = waterTarget;
            // Position for t=0 right away.
            place(id, 0.0F, track);
            // Muffling is applied before the error check, so a rejected filter call also reverts
            // the source and it is not tracked.
            if (fxActive()) {
                SkyOcclusionFx.apply(id, track.occlusion, track.depth, track.water);
            }

            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR) {
                // A call was rejected: leave the source head-locked rather than owning one we can't steer.
                IxraRenClient.LOGGER.warn(
                        "OpenAL error 0x{} while lifting music into the sky; leaving it head-locked",
                        Integer.toHexString(error));
                revert(id);
                return;
            }

            // The source is only registered once every call has succeeded; update ignores
            // unregistered ids.
            TRACKS.put(id, track);
        } catch (Throwable t) {
            // An OpenAL failure must never take down the game.
            broken = true;
            IxraRenClient.LOGGER.error("Sky-Origin disabled: OpenAL positioning is not usable on this audio setup", t);
            revert(id);
        }
    }

    /**
     * Advances an owned channel along its descent and follows the muffling targets. Channels we don't own
     * are left alone.
     */
    public static void update(class_4224 channel) {
        int id = idOf(channel);
        Track track = TRACKS.get(id);
        if (track == null) return;

        try {
            long now = System.nanoTime();
            // The first update measures from the moment the Track was created in begin, so the
            // first step stays small and does not count a long gap as played time.
            float dt = (now - track.lastNanos) / 1_000_000_000F;
            track.lastNanos = now;

            // Only advance the descent while the note is actually playing.
            if (AL10.alGetSourcei(id, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                track.playedSeconds += dt;
            }
            // Drain stale errors so the check below is about this frame's calls.
            AL10.alGetError();

            // Follow the targets with a tunable exponential lag.
            if (SkyConfig.occlusion) {
                track.occlusion += (occlusionTarget - track.occlusion) * follow(dt, SkyConfig.occlusionSmoothSeconds);
            } else {
                // Flag off: zero it rather than freezing at the last value.
                track.occlusion = 0.0F;
            }
            track.depth += (depthTarget - track.depth) * follow(dt, SkyConfig.depthSmoothSeconds);
            track.water += (waterTarget - track.water) * follow(dt, SkyConfig.underwaterSmoothSeconds);

            place(id, track.playedSeconds, track);

            if (fxActive()) {
                SkyOcclusionFx.apply(id, track.occlusion, track.depth, track.water);
            }

            int error = AL10.alGetError();
            // Errors during update are logged but keep the track; only a thrown exception stops
            // tracking.
            if (error != AL10.AL_NO_ERROR && !track.warned) {
                // Once per track — a source that stops taking our position wants to say so, but not
                // sixty times a second.
                track.warned = true;
                IxraRenClient.LOGGER.warn(
                        "OpenAL error 0x{} while moving sky music", Integer.toHexString(error));
            }
        } catch (Throwable t) {
            // Disable for good instead of failing again on every update.
            broken = true;
            // The track is removed before reverting, so later updates on this channel return
            // early.
            TRACKS.remove(id);
            IxraRenClient.LOGGER.error("Sky-Origin disabled after an OpenAL failure", t);
            revert(id);
        }
    }

    /** Smoothing factor {@code 1 - e^(-dt/tau)}, so a lag constant is real seconds regardless of frame rate. */
    private static float follow(float dt, float tauSeconds)
    {
        // The 0.001 floor keeps a zero or negative smoothing time from dividing by zero; the
        // result is then about 1, which snaps straight to the target. For example dt 0.016 and tau
        // 0.5 give a factor of about 0.032 per frame.
        return 1.0F - (float) Math.exp(-dt / Math.max(tauSeconds, 0.001F));
    }

    /**
     * Park {@code sourceId} for the given point in the descent — shared by {@link #begin} and {@link #update}.
     */
    private static void place(int sourceId, float seconds, Track track) {
        float duration = SkyConfig.descendSeconds;
        // A zero or negative descent duration jumps straight to the resting height instead of
        // dividing by zero; t is also clamped at 1, so the source stays at rest once the descent
        // is over.
        float t = duration <= 0.0F ? 1.0F : Math.min(1.0F, seconds / duration);
        // smoothstep: ease out of the sky and ease into the ground, so the fall doesn't move at one speed.
        float eased = t * t * (3.0F - 2.0F * t);

        float y = lerp(SkyConfig.startHeight, SkyConfig.restHeight, eased);
        float spread = lerp(SkyConfig.startSpread, SkyConfig.restSpread, eased);

        // Depth model: extra distance and radius scale, only when it is active.
        float extraDistance = 0.0F;
        float radiusMul = 1.0F;
        if (SkyConfig.depthModelActive()) {
            DepthAcoustics.Params p = DepthAcoustics.compute(track.occlusion, track.depth, track.water);
            extraDistance = p.extraDistance;
            radiusMul = p.radiusScale;
        }
        float height = y + extraDistance;
        // Spread is relative to the current height.
        float radius = height * spread * radiusMul;

        // Position relative to where the listener is right now, so the descent is a pure Y sweep.
        float[] listenerX = new float[1];
        float[] listenerY = new float[1];
        float[] listenerZ = new float[1];
        // The listener position is read again on every placement, so the source follows the
        // listener sideways and only the height offset changes over the descent.
        AL10.alGetListener3f(AL10.AL_POSITION, listenerX, listenerY, listenerZ);
        AL10.alSource3f(sourceId, AL10.AL_POSITION, listenerX[0], listenerY[0] + height, listenerZ[0]);

        if (canRadius) {
            AL10.alSourcef(sourceId, EXTSourceRadius.AL_SOURCE_RADIUS, radius);
        }
    }

    /** Put a source back to listener-relative, at the origin. Best effort. */
    private static void revert(int sourceId) {
        try {
            AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(sourceId, AL10.AL_POSITION, 0.0F, 0.0F, 0.0F);
            // Errors raised by the revert are cleared so they do not show up in the next caller's
            // check.
            AL10.alGetError();
        } catch (Throwable ignored) {
            // No OpenAL left to revert with.
        }
    }

    /** Returns whether positioning is available at all. Re-checked only when the context changes. */
    private static boolean ensureCaps() {
        long context = ALC10.alcGetCurrentContext();
        // The cached context is left as it was, so the extension checks run again once a context
        // becomes current.
        if (context == 0L) return false;                      // no current context: don't cache
        // Capabilities are cached per context handle; a new context re-runs all the probes.
        if (context == capsContext) return canSpatialize;

        // The context is recorded before probing, so if a probe throws, the caller's catch marks
        // the feature broken instead of probing again on every begin.
        capsContext = context;
        // Without spatialization none of the rest is usable.
        canSpatialize = AL10.alIsExtensionPresent("AL_SOFT_source_spatialize");
        canRadius = AL10.alIsExtensionPresent("AL_EXT_SOURCE_RADIUS");
        // Where the extension is present the per-source toggle is turned on, so each source's own
        // distance model takes effect; any error it raises is drained just below.
        canSourceDistanceModel = AL10.alIsExtensionPresent("AL_EXT_source_distance_model");
        if (canSourceDistanceModel) AL10.alEnable(EXTSourceDistanceModel.AL_SOURCE_DISTANCE_MODEL);
        AL10.alGetError();                                    // don't leave ENUM noise behind

        if (canSpatialize) {
            IxraRenClient.LOGGER.info(
                    "Sky-Origin ready (radius spread: {}, descent swell: {}).", canRadius, canSourceDistanceModel);
        } else {
            IxraRenClient.LOGGER.warn(
                    "This OpenAL device cannot position stereo sources; Sky-Origin is inactive.");
        }
        return canSpatialize;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Per-source descent and muffling state. */
    private static final class Track {
        /**
         * The timestamp is set when the Track is created, which is the starting point for the
         * first dt.
         */
        long lastNanos = System.nanoTime();
        float playedSeconds = 0.0F;
        float occlusion = 0.0F;
        float depth = 0.0F;
        float water = 0.0F;
        boolean warned;
    }
}
