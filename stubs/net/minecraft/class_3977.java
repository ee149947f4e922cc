// Stand-in for the host (Minecraft): chunk storage, which saves through an IO worker.
package net.minecraft;

import com.example.pregen.mixin.ChunkStorageAccessor;

public class class_3977 implements ChunkStorageAccessor {
    protected final class_4698 worker;

    public class_3977(class_4698 worker) {
        this.worker = worker;
    }

    @Override
    public class_4698 pregen$getWorker() {
        return worker;
    }
}
