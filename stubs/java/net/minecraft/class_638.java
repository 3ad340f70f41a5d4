package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host (Minecraft): ClientWorld. It holds the blocks that the example or a test
 * sets; every other position is air.
 */
public class class_638 implements class_1922 {
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final class_5321 key;
    private final class_2874 dimension;

    public class_638(class_2960 dimensionId, boolean hasCeiling) {
        this.key = new class_5321(dimensionId);
        this.dimension = new class_2874(hasCeiling);
    }

    public void setBlock(int x, int y, int z, class_2680 state) {
        blocks.put(key(x, y, z), state);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(key(pos.x, pos.y, pos.z), class_2680.AIR);
    }

    /** Dimension type. */
    public class_2874 method_8597() {
        return dimension;
    }

    /** Registry key of this world's dimension. */
    public class_5321 method_27983() {
        return key;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }
}
