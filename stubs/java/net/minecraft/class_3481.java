package net.minecraft;

/** Stand-in for the host (Minecraft): BlockTags; only the leaves tag. */
public final class class_3481 {
    /** LEAVES */
    public static final class_6862<class_2248> field_15503 = new class_6862<>();

    private class_3481() {
    }
}
