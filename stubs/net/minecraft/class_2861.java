// Stand-in for the host (Minecraft): a region file of 32 x 32 chunks. Layout: a header of 1024 entries
// (int offset, int length) indexed by x + 32 z, then the chunk records ([int length][compression byte][payload])
// appended at the end of the file as they are written; a rewritten chunk points at its newest record.
package net.minecraft;

import com.example.pregen.mixin.RegionFileInvoker;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class class_2861 implements RegionFileInvoker, AutoCloseable {
    private static final int HEADER_BYTES = 1024 * 8;

    private final FileChannel file;
    private final ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);

    /**
     * The folder and sync arguments are ignored here. Minecraft uses the folder for oversized
     * chunks kept in separate files and the flag for synchronous writes.
     */
    public class_2861(Path path, Path folder, boolean sync) throws IOException {
        file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        if (file.size() < HEADER_BYTES) {
            file.write(ByteBuffer.allocate(HEADER_BYTES), 0);
        } else {
            file.read(header, 0);
        }
    }

    private static int slot(class_1923 pos) {
        return ((pos.field_9181 & 31) + (pos.field_9180 & 31) * 32) * 8;
    }

    public synchronized boolean method_12423(class_1923 pos) {
        return header.getInt(slot(pos) + 4) > 0;
    }

    public synchronized DataInputStream method_21873(class_1923 pos) throws IOException {
        // Unlike Minecraft's header of 4 KiB sector positions plus timestamps, offsets here are
        // plain byte positions, so region files written by the game do not read correctly.
        int offset = header.getInt(slot(pos));
        int length = header.getInt(slot(pos) + 4);
        if (length <= 5) {
            return null;
        }
        ByteBuffer record = ByteBuffer.allocate(length);
        while (record.hasRemaining() && file.read(record, offset + record.position()) >= 0) {
        }
        record.flip();
        int payload = record.getInt() - 1;
        class_4486 compression = class_4486.method_21883(record.get());
        if (compression == null || payload != record.remaining()) {
            throw new IOException("Damaged chunk record " + pos);
        }
        return new DataInputStream(compression.method_21885(
                new ByteArrayInputStream(record.array(), record.position(), payload)));
    }

    @Override
    public synchronized void pregen$write(class_1923 pos, ByteBuffer buffer) throws IOException {
        long offset = file.size();
        int length = buffer.remaining();
        while (buffer.hasRemaining()) {
            file.write(buffer, offset + (length - buffer.remaining()));
        }
        header.putInt(slot(pos), (int) offset);
        header.putInt(slot(pos) + 4, length);
        file.write(ByteBuffer.wrap(header.array(), slot(pos), 8), slot(pos));
    }

    @Override
    public synchronized void close() throws IOException {
        if (file.isOpen()) {
            file.force(true);
            file.close();
        }
    }
}
