// Stand-in for the host (Minecraft): a generated-chunk view of a chunk loaded in the world.
package net.minecraft;

public class class_2821 extends class_2791 {
    private final class_2818 wrapped;

    public class_2821(class_2818 wrapped) {
        super(wrapped.method_12004(), wrapped.level, wrapped.method_12006(), wrapped.method_12038());
        this.wrapped = wrapped;
    }

    public class_2818 method_12240() {
        return wrapped;
    }
}
