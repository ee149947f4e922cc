/*
 * Injected code runs inside class_2170 once its constructor returns, reading the dispatcher
 * through a shadowed field.
 */
package com.example.pregen.mixin;

import com.example.pregen.PreGenCommand;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers the mod's command on the dispatcher at the end of the Commands constructor. */
@Mixin(class_2170.class)
public abstract class CommandsMixin {

    /**
     * Final field of the target, so it is assigned during construction; reading it before RETURN
     * could see null.
     */
    @Shadow @Final private CommandDispatcher<class_2168> field_9832;

    /**
     * Handler parameters mirror the constructor's arguments in order, followed by CallbackInfo, so
     * Mixin can pass them through.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void registerPreGenCommand(class_2170.class_5364 selection,
            class_7157 buildContext, CallbackInfo ci) {
        // selection and buildContext are passed on unchanged.
        PreGenCommand.register(this.field_9832, buildContext, selection);
    }
}
