package com.example.pregen.mixin;

import com.example.pregen.terrain.FlatClimateIndex;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.class_6544;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While a terrain generation context is active, answers climate parameter list lookups from a
 * lazily built {@link FlatClimateIndex}. If the index cannot be built for this list, or finds no
 * value, the vanilla lookup runs.
 */
@Mixin(class_6544.class_6547.class)
public abstract class ClimateParameterListMixin {

    @Unique
    private volatile FlatClimateIndex pregen$flatIndex;
    @Unique
    private volatile boolean pregen$flatIndexFailed;

    @Inject(method = "method_39529", at = @At("HEAD"), cancellable = true)
    private void pregen$findValueFlat(class_6544.class_6553 target,
            CallbackInfoReturnable<Object> cir) {
        if (pregen$flatIndexFailed || !TerrainGenerationContext.isActive()) return;
        // Built once per list; a failed build disables the flat index for this list for good.
        FlatClimateIndex index = pregen$flatIndex;
        if (index == null) {
            index = FlatClimateIndex.of((class_6544.class_6547) (Object) this);
            if (index == null) {
                pregen$flatIndexFailed = true;
                return;
            }
            pregen$flatIndex = index;
        }
        Object value = index.findValue(target);
        if (value != null) cir.setReturnValue(value);
    }
}
