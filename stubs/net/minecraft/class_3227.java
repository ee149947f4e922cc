// Stand-in for the host (Minecraft): the light engine; it keeps no light values, only which chunks are lit.
package net.minecraft;

import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3227 implements ThreadedLevelLightEngineInvoker {
    private final Set<Long> lit = ConcurrentHashMap.newKeySet();

    public void initialize(class_2791 chunk) {
        if (chunk instanceof class_2839 proto) proto.method_17032(this);
    }

    public void light(class_2791 chunk) {
        lit.add(chunk.method_12004().method_8324());
    }

    /** Runs the queued light updates; the stand-in queues none. */
    public void method_17303() {
    }

    @Override
    public void callUpdateChunkStatus(class_1923 chunkPos) {
        lit.remove(chunkPos.method_8324());
    }
}
