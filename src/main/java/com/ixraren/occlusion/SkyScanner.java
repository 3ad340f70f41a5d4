package com.ixraren.occlusion;

import com.ixraren.EtherealConfig;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3481;
import net.minecraft.class_638;

/**
 * Adapts the client world to the model's {@link OcclusionModel.Blocks} contract.
 */
public final class SkyScanner {
    private SkyScanner() {}

    public static OcclusionModel.Sample scan(class_310 mc) {
        class_638 world = mc.field_1687;
        if (world == null || mc.field_1724 == null) return OcclusionModel.Sample.OPEN;
        // In dimensions with a ceiling the zenith would always read as rock, so these are treated
        // as open unless enabled in the config.
        if (world.method_8597().comp_643() && !EtherealConfig.occlusionInCeilingDimensions) {
            return OcclusionModel.Sample.OPEN;
        }
        class_243 eye = mc.field_1724.method_33571();
        // One mutable position is reused for every query. The lambda is therefore not reentrant
        // and must not be shared across threads.
        class_2338.class_2339 pos = new class_2338.class_2339();
        OcclusionModel.Blocks blocks = (x, y, z) -> {
            pos.method_10103(x, y, z);
            return classify(world.method_8320(pos), world, pos);
        };
        return OcclusionModel.sample(blocks, eye.field_1352, eye.field_1351, eye.field_1350, EtherealConfig.occlusionRange);
    }

    /** Maps a block state to an {@link OcclusionModel.Kind}. */
    static OcclusionModel.Kind classify(class_2680 state, class_638 world, class_2338 pos) {
        if (state.method_26215()) return OcclusionModel.Kind.AIR;
        if (state.method_26164(class_3481.field_15503)) return OcclusionModel.Kind.LEAVES;
        // An empty collision shape means the block does not stop movement; a fluid decides between
        // AIR and WATER.
        if (state.method_26220(world, pos).method_1110()) {
            // No collision shape: open space unless it holds fluid.
            return state.method_26227().method_15769()
                ? OcclusionModel.Kind.AIR : OcclusionModel.Kind.WATER;
        }
        // Order matters: leaves are caught before this check, so an opaque leaf block never
        // becomes SOLID.
        if (state.method_26234(world, pos)) // full cube
            return state.method_26225()
                ? OcclusionModel.Kind.SOLID   // opaque full block
                : OcclusionModel.Kind.GLASS;  // full but not opaque
        return OcclusionModel.Kind.PARTIAL; // partial shapes: slabs, stairs, fences
    }
}
