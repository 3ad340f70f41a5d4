package net.minecraft;

/** Stand-in for the host (Minecraft): VoxelShape, reduced to whether it is empty. */
public final class class_265 {
    static final class_265 EMPTY = new class_265(true);
    static final class_265 SOLID = new class_265(false);

    private final boolean empty;

    private class_265(boolean empty) {
        this.empty = empty;
    }

    public boolean method_1110() {
        return empty;
    }
}
