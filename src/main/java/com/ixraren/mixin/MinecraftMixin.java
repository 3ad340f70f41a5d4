/*
 * Runs SkyOcclusion.tick at the end of every class_310.method_1574 call, which drops stopped music
 * voices, rescans or smooths the surroundings, and pushes changed occlusion parameters.
 */
package com.ixraren.mixin;

import com.ixraren.occlusion.SkyOcclusion;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftMixin {
    @Inject(method = "method_1574", at = @At("TAIL"))
    private void ethereal$tickOcclusion(CallbackInfo ci) {
        // The cast through Object is needed because the compiler sees this mixin type, which only
        // becomes the class_310 instance once merged at runtime.
        SkyOcclusion.tick((class_310) (Object) this);
    }
}
