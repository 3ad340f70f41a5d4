package net.minecraft;

/** Stand-in for the host (Minecraft): MinecraftClient, with its world, player and sounds. */
public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    private final class_1144 soundManager = new class_1144();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Sound manager. */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** Client tick: the listener follows the player's eyes, then the sounds tick. */
    public void method_1574() {
        if (field_1724 != null) {
            soundManager.setListener(field_1724.method_33571());
        }
        // Always ticks unpaused; the game passes whether it is paused.
        soundManager.tick(false);
    }
}
