package net.minecraft;

/** Stand-in for the host (Minecraft): TagKey, a named group of entries. */
public final class class_6862<T> {
}
