// Stand-in for the host (Minecraft): the packet that sends a chunk to a player.
package net.minecraft;

public class class_2672 {
    private final String contents;

    public class_2672(class_2818 chunk, class_3227 lightEngine, Object skyLight, Object blockLight) {
        this.contents = chunk.describe();
    }

    @Override
    public String toString() {
        return "[chunk data: " + contents + "]";
    }
}
