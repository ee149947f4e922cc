// Stand-in for the host (Minecraft): holds a chunk the server keeps loaded.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public class class_3193 {
    private volatile class_2791 chunk;

    public class_3193(class_2791 chunk) {
        this.chunk = chunk;
    }

    /** Completes once the chunk's last save has been handed to the IO worker; saves are handed over at once here. */
    public CompletableFuture<class_2791> method_14000() {
        return CompletableFuture.completedFuture(chunk);
    }

    public class_2791 method_14010() {
        return chunk;
    }

    /** Why a chunk could not be loaded. */
    public static final class class_3724 {
    }
}
