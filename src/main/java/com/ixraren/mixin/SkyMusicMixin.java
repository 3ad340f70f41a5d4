/*
 * Hooks two methods of class_1140 to drive SkyOrigin for sounds whose method_4774 value is
 * class_3419.field_15253. When method_4854 returns for such a sound that already has a channel in
 * field_18950, the probes sample at once and SkyOrigin::begin is handed to that channel. After
 * every method_20185 return, SkyOrigin::update is handed to each such channel, and the probes
 * advance one tick only when at least one was found.
 */
package com.ixraren.mixin;

import com.ixraren.sky.OcclusionProbe;
import com.ixraren.sky.SkyOrigin;

import java.util.Map;

import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_3419;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Samples the sky probes when a music sound starts playing and updates the
 * music channels on every sound tick. Non-music sounds are untouched.
 */
@Mixin(class_1140.class)
public abstract class SkyMusicMixin {

    @Shadow
    @Final
    private Map<class_1113, class_4235.class_4236> field_18950;

    @Inject(method = "method_4854", at = @At("RETURN"))
    private void ethereal$skyBegin(class_1113 sound, CallbackInfoReturnable<class_1140.class_11518> info) {
        if (sound.method_4774() != class_3419.field_15253) {
            return;
        }

        // Sounds with no entry in the map get neither a probe sample nor begin.
        class_4235.class_4236 channel = this.field_18950.get(sound);
        if (channel == null) {
            return;
        }

        // Sampling first means the occlusion and depth targets in SkyOrigin are refreshed before
        // begin is handed to the channel.
        OcclusionProbe.sampleNow();
        channel.method_19735(SkyOrigin::begin);
    }

    @Inject(method = "method_20185", at = @At("RETURN"))
    private void ethereal$skyTick(boolean closing, CallbackInfo info) {
        boolean any = false;
        for (Map.Entry<class_1113, class_4235.class_4236> entry : this.field_18950.entrySet()) {
            if (entry.getKey().method_4774() == class_3419.field_15253) {
                any = true;
                entry.getValue().method_19735(SkyOrigin::update);
            }
        }
        // Probe the world only while music is playing
        if (any) {
            OcclusionProbe.tick();
        }
    }
}
