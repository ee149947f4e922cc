// Stand-in for the host (Minecraft): a block entity at a position.
package net.minecraft;

public class class_2586 {
    private final class_2338 pos;

    public class_2586(class_2338 pos) {
        this.pos = pos;
    }

    public class_2338 pos() {
        return pos;
    }
}
