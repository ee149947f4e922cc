// Stand-in for the host (Minecraft): a block state rule that asks its fillers in turn.
package net.minecraft;

import java.util.List;

public record class_6582(List<class_6568.class_6569> comp_437) implements class_6568.class_6569 {
}
