package net.minecraft;

/** Stand-in for the host (Minecraft): DimensionType; {@code comp_643} is whether it has a ceiling. */
public record class_2874(boolean comp_643) {
}
