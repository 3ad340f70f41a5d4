/*
 * Hooks three methods of class_4224 and uses ChannelAccessor to reach the source each instance
 * wraps. While SkyOrigin owns that source, method_19641 is cancelled before its body runs, so the
 * position it receives is dropped. method_19655 and method_19646 release the source from SkyOrigin
 * at their head, before their own work.
 */
package com.ixraren.mixin;

import com.ixraren.sky.SkyOrigin;

import net.minecraft.class_243;
import net.minecraft.class_4224;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the position of sources owned by {@link SkyOrigin} from being
 * overwritten, and releases them when the source is stopped or closed.
 */
@Mixin(class_4224.class)
public abstract class SkySourceMixin {

    @Inject(method = "method_19641", at = @At("HEAD"), cancellable = true)
    private void ethereal$holdSkyPosition(class_243 position, CallbackInfo info) {
        if (SkyOrigin.owns(((ChannelAccessor) this).ethereal$getSource())) {
            info.cancel();
        }
    }

    @Inject(method = "method_19655", at = @At("HEAD"))
    private void ethereal$releaseOnStop(CallbackInfo info) {
        SkyOrigin.release(((ChannelAccessor) this).ethereal$getSource());
    }

    @Inject(method = "method_19646", at = @At("HEAD"))
    private void ethereal$releaseOnClose(CallbackInfo info) {
        SkyOrigin.release(((ChannelAccessor) this).ethereal$getSource());
    }
}
