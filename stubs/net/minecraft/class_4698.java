// Stand-in for the host (Minecraft): the IO worker of one dimension. It runs every task, read and write, one at a
// time on its own thread, and keeps the chunks waiting to be saved as pending writes.
package net.minecraft;

import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.PendingStoreAccessor;
import com.mojang.datafixers.util.Either;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class class_4698 implements IOWorkerAccessor, AutoCloseable {
    private final class_2867 storage;
    private final Map<class_1923, class_4699> pending = new ConcurrentHashMap<>();
    private final ExecutorService thread;

    public class_4698(class_2867 storage, String name) {
        this.storage = storage;
        // One daemon thread runs tasks strictly in submission order; Minecraft's worker orders
        // them by priority on a shared IO executor.
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, "IO-Worker-" + name);
            worker.setDaemon(true);
            return worker;
        });
    }

    @Override
    public <T> CompletableFuture<T> pregen$submitTask(Supplier<Either<T, Exception>> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        thread.execute(() -> {
            try {
                task.get().map(result::complete, result::completeExceptionally);
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    @Override
    public Map<class_1923, class_4699> pregen$getPendingWrites() {
        return pending;
    }

    @Override
    public class_2867 pregen$getStorage() {
        return storage;
    }

    public CompletableFuture<Optional<class_2487>> method_31738(class_1923 pos) {
        return pregen$submitTask(() -> {
            class_4699 waiting = pending.get(pos);
            if (waiting != null) {
                // A pending entry with null data makes this read fail; Minecraft's worker returns
                // an empty result.
                return Either.left(Optional.of(waiting.pregen$getData().method_10553()));
            }
            try {
                return Either.left(storage.read(pos));
            } catch (IOException failure) {
                return Either.right(failure);
            }
        });
    }

    /** Queues a chunk to be saved: it is a pending write until the worker has written it. */
    public CompletableFuture<Void> store(class_1923 pos, class_2487 tag) {
        // The pending entry is replaced on the caller's thread; Minecraft's worker updates it
        // inside its own task.
        pending.put(pos, new class_4699(tag));
        return pregen$submitTask(() -> {
            try {
                class_4699 waiting = pending.remove(pos);
                if (waiting != null) {
                    storage.write(pos, waiting.pregen$getData());
                }
                return Either.left(null);
            } catch (IOException failure) {
                return Either.right(failure);
            }
        });
    }

    /** Finishes the queued tasks and closes the region files. */
    @Override
    public void close() throws IOException {
        pregen$submitTask(() -> {
            try {
                storage.close();
                return Either.left(null);
            } catch (IOException failure) {
                return Either.right(failure);
            }
        }).join();
        thread.shutdown();
        try {
            thread.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** A chunk waiting to be saved. */
    public static class class_4699 implements PendingStoreAccessor {
        private volatile class_2487 data;

        class_4699(class_2487 data) {
            this.data = data;
        }

        @Override
        public void pregen$setData(class_2487 nbt) {
            this.data = nbt;
        }

        @Override
        public class_2487 pregen$getData() {
            return data;
        }
    }
}
