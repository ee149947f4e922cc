// Stand-in for the host (Minecraft): who runs a command, where, and with what permission; feedback and errors go to
// its output.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 level;
    private final class_1297 entity;
    private final int permissionLevel;
    private final Consumer<class_2561> output;

    public class_2168(MinecraftServer server, class_3218 level, class_1297 entity, int permissionLevel,
                      Consumer<class_2561> output) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public void method_9213(class_2561 message) {
        output.accept(message);
    }

    public void method_9226(Supplier<class_2561> message, boolean toOperators) {
        // toOperators is ignored here. In Minecraft, true also sends the message to other
        // operators, not only to this output.
        output.accept(message.get());
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return level;
    }

    public class_1297 method_9228() {
        return entity;
    }
}
