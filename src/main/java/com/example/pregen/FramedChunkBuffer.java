/*
 * Collects one chunk's bytes after a five-byte header whose length slot frame fills in.
 */
package com.example.pregen;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class FramedChunkBuffer extends ByteArrayOutputStream {
    private static final int HEADER_BYTES = 5;

    FramedChunkBuffer(int compressionId) {
        super(16384);
        write(0);
        write(0);
        write(0);
        write(0);
        write(compressionId);
    }

    ByteBuffer frame() {
        ByteBuffer buffer = ByteBuffer.wrap(buf, 0, count);
        // Big-endian count of payload plus compression byte: 100 payload bytes give count 105,
        // stored length 101.
        buffer.putInt(0, count - HEADER_BYTES + 1);
        return buffer;
    }
}
