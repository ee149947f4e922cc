// Stand-in for the host (Minecraft): a boss bar shown to some players; showing and removing it is sent to them.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class class_3213 extends class_1259 {
    private final Set<class_3222> players = new LinkedHashSet<>();
    private class_2561 title;
    private float progress;

    public class_3213(class_2561 title, class_1259.class_1260 color, class_1259.class_1261 style) {
        this.title = title;
    }

    public void method_5413(class_2561 title) {
        this.title = title;
    }

    public void method_5408(float progress) {
        this.progress = progress;
    }

    public void method_14088(class_3222 player) {
        if (players.add(player)) player.field_13987.method_14364(new Packet("shown", title, progress));
    }

    public void method_14089(class_3222 player) {
        if (players.remove(player)) player.field_13987.method_14364(new Packet("removed", title, progress));
    }

    public void method_14094() {
        for (class_3222 player : List.copyOf(players)) method_14089(player);
    }

    /** What a player is sent about the boss bar. */
    public record Packet(String action, class_2561 title, float progress) {
        @Override
        public String toString() {
            return String.format("[boss bar %s: %s (%.0f%%)]", action, title, progress * 100);
        }
    }
}
