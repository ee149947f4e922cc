// Stand-in for the host (Minecraft): a player on the server, standing in a chunk of a level. Everything the
// player is sent goes through the connection.
package net.minecraft;

import java.util.function.Consumer;

public class class_3222 extends class_1297 {
    public final Connection field_13987;
    private final int permissionLevel;
    private final class_3218 level;
    private final int chunkX;
    private final int chunkZ;

    public class_3222(int permissionLevel, class_3218 level, int chunkX, int chunkZ, Consumer<Object> received) {
        this.permissionLevel = permissionLevel;
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.field_13987 = new Connection(received);
    }

    public class_3218 level() {
        return level;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    public void method_43496(class_2561 message) {
        field_13987.method_14364(message);
    }

    /** The player's network connection. */
    public static final class Connection {
        private final Consumer<Object> received;

        Connection(Consumer<Object> received) {
            this.received = received;
        }

        public void method_14364(Object packet) {
            received.accept(packet);
        }
    }
}
