// Stand-in for the host (Minecraft): selects one field of a given tag type, under a path of compounds.
package net.minecraft;

import java.util.List;

public record class_6843(List<String> path, int type, String name) {
    public class_6843(int type, String name) {
        this(List.of(), type, name);
    }

    public class_6843(String compound, int type, String name) {
        this(List.of(compound), type, name);
    }
}
