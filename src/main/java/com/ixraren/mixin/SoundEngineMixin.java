package com.ixraren.mixin;

import com.ixraren.EtherealAudio;
import com.ixraren.EtherealConfig;
import com.ixraren.MusicTransitions;
import com.ixraren.occlusion.SkyOcclusion;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1140.class)
public abstract class SoundEngineMixin {

    @Shadow @Final private Map<class_1113, class_4235.class_4236> field_18950;

    /** Fires for music (always) and, when enabled, music discs. All other sound
     *  categories are left untouched. */
    @Inject(method = "method_4854", at = @At("RETURN"))
    private void ethereal$addEcho(class_1113 instance, CallbackInfoReturnable<class_1140.class_11518> cir) {
        class_3419 category = instance.method_4774();
        // Every other category returns early below; only these two categories ever get effects
        // attached.
        boolean isMusic = category == class_3419.field_15253;
        boolean isDisc = EtherealConfig.affectMusicDiscs && category == class_3419.field_15247;
        if (!isMusic && !isDisc) return;

        // A voice that failed to start has no handle in the map, so nothing is attached.
        class_4235.class_4236 handle = this.field_18950.get(instance);
        if (handle == null) return;

        if (isMusic) {
            // Only music tracks start a transition and are tracked for sky occlusion.
            MusicTransitions.onMusicStart(instance);
            // Tracking has to happen before attach, because tracking may rescan and publish so
            // that attach reads up-to-date params.
            SkyOcclusion.track(instance, handle);
            handle.method_19735(EtherealAudio::attach);
        } else {
            // Discs skip the music transition and occlusion tracking.
            handle.method_19735(EtherealAudio::attachUnoccluded);
        }
    }
}
