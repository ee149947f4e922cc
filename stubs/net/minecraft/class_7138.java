// Stand-in for the host (Minecraft): the seeded noise state of a generator.
package net.minecraft;

public class class_7138 {
    private final Router router = new Router(class_6916.method_40480(0.0));

    public Router method_42370() {
        return router;
    }

    /** The density functions of a generator. */
    public record Router(class_6910 comp_428) {
    }
}
