package net.minecraft;

/** Stand-in for the host (Minecraft): SoundCategory; the categories the mod and the example use. */
public enum class_3419 {
    field_15253("music"),
    field_15247("record"),
    field_15256("ambient");

    private final String name;

    class_3419(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
