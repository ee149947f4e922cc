/*
 * Mixin accessor: casting a class_5817 instance to this interface returns its two iterator fields
 * directly.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.class_3780;
import net.minecraft.class_5817;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the beardifier's structure piece and junction iterators. */
@Mixin(class_5817.class)
public interface BeardifierAccessor {

    /**
     * Returns the iterator object itself, so advancing it also moves the target's own position.
     */
    @Accessor("field_28744")
    ObjectListIterator<class_5817.class_7301> pregen$getPieceIterator();

    @Accessor("field_28745")
    ObjectListIterator<class_3780> pregen$getJunctionIterator();
}
