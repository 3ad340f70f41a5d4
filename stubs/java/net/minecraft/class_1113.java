package net.minecraft;

/** Stand-in for the host (Minecraft): SoundInstance. */
public interface class_1113 {
    /** The sound event's id. */
    class_2960 method_4775();

    /** The category. */
    class_3419 method_4774();
}
