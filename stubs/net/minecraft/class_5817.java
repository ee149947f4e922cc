// Stand-in for the host (Minecraft): the terrain adjustment around structure pieces: one unit of density inside
// each adjusted piece's box.
package net.minecraft;

import com.example.pregen.mixin.BeardifierAccessor;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.ArrayList;
import java.util.List;

public class class_5817 implements class_6916.class_7050, class_6916.Plain, BeardifierAccessor {
    private static final class_7243<class_6910> CODEC = new class_7243<>("beardifier");

    private final ObjectListIterator<class_7301> pieces;
    private final ObjectListIterator<class_3780> junctions;
    private final List<class_3341> boxes = new ArrayList<>();

    public class_5817(ObjectListIterator<class_7301> pieces, ObjectListIterator<class_3780> junctions) {
        this.pieces = pieces;
        this.junctions = junctions;
        while (pieces.hasNext()) {
            class_7301 piece = pieces.next();
            if (piece.comp_683() != class_5847.field_28922) boxes.add(piece.comp_682());
        }
        pieces.back(Integer.MAX_VALUE);
    }

    /**
     * Counts the boxes holding the point, ignoring junctions and distance; Minecraft sums a
     * distance-weighted kernel over pieces and junctions.
     */
    @Override
    public double method_40464(class_6910.class_6912 context) {
        int inside = 0;
        for (class_3341 box : boxes) {
            if (context.comp_371() >= box.method_35415() && context.comp_371() <= box.method_35418()
                    && context.comp_372() >= box.method_35416() && context.comp_372() <= box.method_35419()
                    && context.comp_373() >= box.method_35417() && context.comp_373() <= box.method_35420()) {
                inside++;
            }
        }
        return inside;
    }

    /**
     * Minecraft's bounds are negative and positive infinity; here they are zero and the box count.
     */
    @Override
    public double comp_377() {
        return 0.0;
    }

    @Override
    public double comp_378() {
        return boxes.size();
    }

    @Override
    public class_7243<? extends class_6910> method_41062() {
        return CODEC;
    }

    @Override
    public ObjectListIterator<class_7301> pregen$getPieceIterator() {
        return pieces;
    }

    @Override
    public ObjectListIterator<class_3780> pregen$getJunctionIterator() {
        return junctions;
    }

    /** A structure piece: its box, its adjustment and its ground level relative to the box's bottom. */
    public record class_7301(class_3341 comp_682, class_5847 comp_683, int comp_684) {
    }
}
