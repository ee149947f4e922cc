/*
 * Lets a class_3233 region whose chunk list belongs to an InMemoryChunkGrid answer three lookups
 * from that grid instead of running the original code. Each handler identifies the grid through
 * InMemoryChunkGrid.owning with the region's level and chunk list, and when no grid owns them it
 * returns without setting a value, so the original method runs. Setting a return value on the
 * callback cancels the original method.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import java.util.List;

import net.minecraft.class_1266;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_4076;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Short-circuits lookups of the world generation region when its chunks belong to a pregen
 * {@link InMemoryChunkGrid}.
 */
@Mixin(class_3233.class)
public abstract class WorldGenRegionMixin {

    /**
     * The level, passed to owning and read for the difficulty inputs; field_14098 is the chunk
     * list that identifies the owning grid.
     */
    @Shadow @Final private class_3218 field_14093;
    @Shadow @Final private List<class_2791> field_14098;

    @Shadow
    public abstract boolean method_8393(int chunkX, int chunkZ);

    @Shadow
    public abstract class_1923 method_33561();

    /**
     * For the region's center chunk, returns false from the blending scan when the owning grid reports
     * that the scan can be skipped.
     */
    @Inject(method = "method_42109(Lnet/minecraft/class_1923;I)Z", at = @At("HEAD"), cancellable = true)
    private void pregen$skipDiskScanForFreshGrid(class_1923 chunkPos, int range,
                                                 CallbackInfoReturnable<Boolean> cir) {
        // Only the center chunk is checked against the grid; for any other position grid stays
        // null and the original scan runs unchanged.
        InMemoryChunkGrid grid = chunkPos.equals(method_33561())
                ? InMemoryChunkGrid.owning(field_14093, field_14098) : null;
        if (grid != null && grid.canSkipBlendingScan(field_14098, chunkPos, range)) cir.setReturnValue(false);
    }

    /**
     * Serves chunks the region does not hold from the owning grid, when the region's center lies
     * inside that grid.
     */
    @Inject(method = "method_8402(IILnet/minecraft/class_2806;Z)Lnet/minecraft/class_2791;",
            at = @At("HEAD"), cancellable = true)
    private void onGetChunk(int x, int z, class_2806 status, boolean require,
                            CallbackInfoReturnable<class_2791> cir) {
        // Chunks that method_8393 reports as present are left to the original lookup, so the grid
        // is consulted only for the rest.
        if (method_8393(x, z)) return;
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(field_14093, field_14098);
        if (grid == null) return;
        // Only short-circuit if the region's center lies inside the grid; otherwise let vanilla handle it.
        class_1923 center = method_33561();
        if (!grid.isInsideGrid(center.field_9181, center.field_9180)) return;
        // status and require are not consulted; whatever getChunkOrFallback returns becomes the
        // result.
        cir.setReturnValue(grid.getChunkOrFallback(x, z));
    }

    /**
     * For positions outside the region's chunks, returns a local difficulty built from the level's
     * difficulty, day time and moon size with zero inhabited time, when the region's center lies
     * inside the owning grid.
     */
    @Inject(method = "method_8404(Lnet/minecraft/class_2338;)Lnet/minecraft/class_1266;",
            at = @At("HEAD"), cancellable = true)
    private void onGetCurrentDifficultyAt(class_2338 pos, CallbackInfoReturnable<class_1266> cir) {
        // The block position's X and Z go through method_18675 to give the coordinates method_8393
        // takes, so this in-region check matches the one in onGetChunk.
        int cx = class_4076.method_18675(pos.method_10263());
        int cz = class_4076.method_18675(pos.method_10260());
        if (method_8393(cx, cz)) return;
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(field_14093, field_14098);
        if (grid == null) return;
        class_1923 center = method_33561();
        if (!grid.isInsideGrid(center.field_9181, center.field_9180)) return;
        cir.setReturnValue(new class_1266(field_14093.method_8407(), field_14093.method_8532(),
                0L, field_14093.method_30272()));
    }
}
