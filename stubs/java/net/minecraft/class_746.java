package net.minecraft;

/** Stand-in for the host (Minecraft): ClientPlayerEntity, standing at its feet position. */
public class class_746 {
    private static final double EYE_HEIGHT = 1.62;

    private final class_638 world;
    private final double x;
    private final double y;
    private final double z;

    public class_746(class_638 world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Eye position. */
    public class_243 method_33571() {
        return new class_243(x, method_23320(), z);
    }

    public double method_23317() {
        return x;
    }

    public double method_23321() {
        return z;
    }

    /** Eye y. */
    public double method_23320() {
        return y + EYE_HEIGHT;
    }

    /** Whether the eyes are in water. */
    public boolean method_5869() {
        class_2338 eye = new class_2338((int) Math.floor(x), (int) Math.floor(method_23320()), (int) Math.floor(z));
        // Any fluid in the eye's block counts; the game checks the fluid's height against the
        // eyes.
        return !world.method_8320(eye).method_26227().method_15769();
    }
}
