package com.ixraren.mixin;

import net.minecraft.class_4224;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the OpenAL source id of a {@link class_4224}. */
@Mixin(class_4224.class)
public interface ChannelAccessor {
    /**
     * Reads the private source handle so EFX filters and sends can be applied to this voice.
     */
    @Accessor("field_18893")
    int ethereal$getSource();
}
