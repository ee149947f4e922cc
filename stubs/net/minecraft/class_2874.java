// Stand-in for the host (Minecraft): where a dimension keeps its files.
package net.minecraft;

import java.nio.file.Path;

public final class class_2874 {
    private class_2874() {
    }

    public static Path method_12488(class_5321<class_1937> dimension, Path worldRoot) {
        return switch (dimension.method_29177()) {
            case "minecraft:overworld" -> worldRoot;
            case "minecraft:the_nether" -> worldRoot.resolve("DIM-1");
            case "minecraft:the_end" -> worldRoot.resolve("DIM1");
            default -> {
                String[] id = dimension.method_29177().split(":", 2);
                yield worldRoot.resolve("dimensions").resolve(id[0]).resolve(id[1]);
            }
        };
    }
}
