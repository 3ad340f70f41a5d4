package net.minecraft;

/** Stand-in for the host (Minecraft): PositionedSoundInstance, played at the listener. */
public class class_1109 implements class_1113 {
    private final class_2960 id;
    private final class_3419 category;

    public class_1109(class_3414 event, class_3419 category) {
        this.id = event.id;
        this.category = category;
    }

    /** A music instance of {@code event}. */
    public static class_1109 method_4759(class_3414 event) {
        // Only id and category are kept; the game's music instance also sets volume, pitch and
        // attenuation.
        return new class_1109(event, class_3419.field_15253);
    }

    @Override
    public class_2960 method_4775() {
        return id;
    }

    @Override
    public class_3419 method_4774() {
        return category;
    }

    @Override
    public String toString() {
        return id + " (" + category + ")";
    }
}
