/*
 * Mixin accessor and invoker into class_4698: submits tasks through one of its methods, and reads
 * a map and its class_2867 storage.
 */
package com.example.pregen.mixin;

import com.mojang.datafixers.util.Either;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_1923;
import net.minecraft.class_2867;
import net.minecraft.class_4698;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_4698.class)
public interface IOWorkerAccessor {

    /**
     * Generic invoker: T is inferred at each call site from the left type of the supplier's
     * Either.
     */
    @Invoker("method_23709")
    <T> CompletableFuture<T> pregen$submitTask(Supplier<Either<T, Exception>> task);

    /**
     * Wildcard value type: callers can read keys and sizes but cannot put non-null values into the
     * map.
     */
    @Accessor("field_21500")
    Map<class_1923, ?> pregen$getPendingWrites();

    /** Exposes the worker's backing region storage. */
    @Accessor("field_21499")
    class_2867 pregen$getStorage();
}
