// Stand-in for the host (Minecraft): the region files of one dimension, with a cache of open ones.
package net.minecraft;

import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class class_2867 implements RegionFileStorageAccessor, AutoCloseable {
    private static final int OPEN_REGIONS = 256;

    private final Path folder;
    private final Long2ObjectLinkedOpenHashMap<class_2861> cache = new Long2ObjectLinkedOpenHashMap<>();

    public class_2867(Path folder) {
        this.folder = folder;
    }

    @Override
    public Path pregen$getFolder() {
        return folder;
    }

    @Override
    public Long2ObjectLinkedOpenHashMap<class_2861> pregen$getRegionCache() {
        return cache;
    }

    @Override
    public class_2861 pregen$getRegionFile(class_1923 pos) throws IOException {
        long key = class_1923.method_8331(pos.method_17885(), pos.method_17886());
        class_2861 region = cache.getAndMoveToFirst(key);
        if (region != null) {
            return region;
        }
        if (cache.size() >= OPEN_REGIONS) {
            cache.removeLast().close();
        }
        Files.createDirectories(folder);
        // The region file is always opened with a sync flag of false in this stub, whereas
        // Minecraft passes the storage's own sync setting.
        region = new class_2861(folder.resolve("r." + pos.method_17885() + "." + pos.method_17886() + ".mca"), folder, false);
        cache.putAndMoveToFirst(key, region);
        return region;
    }

    /** The stored chunk at {@code pos}; a region without a file is not created. */
    public Optional<class_2487> read(class_1923 pos) throws IOException {
        if (!Files.exists(folder.resolve("r." + pos.method_17885() + "." + pos.method_17886() + ".mca"))) {
            return Optional.empty();
        }
        try (DataInputStream in = pregen$getRegionFile(pos).method_21873(pos)) {
            return in == null ? Optional.empty() : Optional.of(class_2507.method_10627(in));
        }
    }

    public void write(class_1923 pos, class_2487 tag) throws IOException {
        class_4486 compression = class_4486.field_20443;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {0, 0, 0, 0, (byte) compression.method_21882()});
        try (DataOutputStream out = new DataOutputStream(compression.method_21886(bytes))) {
            class_2507.method_10628(tag, out);
        }
        ByteBuffer frame = ByteBuffer.wrap(bytes.toByteArray());
        frame.putInt(0, frame.remaining() - 4);
        pregen$getRegionFile(pos).pregen$write(pos, frame);
    }

    @Override
    public void close() throws IOException {
        for (class_2861 region : cache.values()) {
            region.close();
        }
        cache.clear();
    }
}
