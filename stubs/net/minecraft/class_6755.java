// Stand-in for the host (Minecraft): the scheduled ticks of a chunk.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_6755 {
    protected final List<Object> ticks = new CopyOnWriteArrayList<>();

    public Iterable<Object> method_39372() {
        return ticks;
    }
}
