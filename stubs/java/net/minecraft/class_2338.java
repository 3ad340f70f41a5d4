/*
 * Positions compare by identity here, unlike Minecraft's.
 */
package net.minecraft;

/** Stand-in for the host (Minecraft): BlockPos, and its mutable form. */
public class class_2338 {
    int x;
    int y;
    int z;

    class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
