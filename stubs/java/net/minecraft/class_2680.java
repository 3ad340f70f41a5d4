package net.minecraft;

/**
 * Stand-in for the host (Minecraft): BlockState. The constants are the kinds of block a world
 * stand-in is built from; each answers the members from what it is.
 */
public final class class_2680 {
    public static final class_2680 AIR = new class_2680(new class_2248(), true, false, false, false, false);
    /** A full opaque block. */
    public static final class_2680 STONE = new class_2680(new class_2248(), false, true, true, true, false);
    /** Full, not opaque, a leaves block. */
    public static final class_2680 LEAVES = new class_2680(new class_2397(), false, true, true, false, false);
    /** Full, not opaque. */
    public static final class_2680 GLASS = new class_2680(new class_2248(), false, true, true, false, false);
    /** A fluid with no collision shape. */
    public static final class_2680 WATER = new class_2680(new class_2248(), false, false, false, false, true);
    /** A partial shape, a bottom slab. */
    public static final class_2680 SLAB = new class_2680(new class_2248(), false, true, false, false, false);

    private final class_2248 block;
    private final boolean air;
    private final boolean collides;
    private final boolean fullCube;
    private final boolean opaque;
    private final boolean fluid;

    private class_2680(class_2248 block, boolean air, boolean collides, boolean fullCube, boolean opaque, boolean fluid) {
        this.block = block;
        this.air = air;
        this.collides = collides;
        this.fullCube = fullCube;
        this.opaque = opaque;
        this.fluid = fluid;
    }

    /** Air. */
    public boolean method_26215() {
        return air;
    }

    /** In the tag; the only tag here is the leaves tag, which holds the leaves blocks. */
    public boolean method_26164(class_6862<class_2248> tag) {
        return tag == class_3481.field_15503 && block instanceof class_2397;
    }

    /** Collision shape. */
    public class_265 method_26220(class_1922 world, class_2338 pos) {
        // World and position are ignored; each kind has one fixed shape.
        return collides ? class_265.SOLID : class_265.EMPTY;
    }

    /** Fluid state. */
    public class_3610 method_26227() {
        return fluid ? class_3610.WATER : class_3610.EMPTY;
    }

    /** Full cube. */
    public boolean method_26234(class_1922 world, class_2338 pos) {
        return fullCube;
    }

    /** Opaque. */
    public boolean method_26225() {
        return opaque;
    }

    public class_2248 method_26204() {
        return block;
    }

    /** Solid: its shape stops movement. */
    public boolean method_51366() {
        return collides;
    }

    /** Opaque full cube. */
    public boolean method_26216() {
        return opaque && fullCube;
    }
}
