// Stand-in for the host (Minecraft): a block position, packed into a long as 26 bits x, 12 bits y, 26 bits z.
package net.minecraft;

public class class_2338 {
    int x;
    int y;
    int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }

    public static long method_10064(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int method_10061(long packed) {
        return (int) (packed >> 38);
    }

    public static int method_10071(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int method_10083(long packed) {
        return (int) (packed << 26 >> 38);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2338 pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        // This hashes the packed long, while Minecraft computes a position's hash arithmetically
        // from x, y and z, so the hash values differ.
        return Long.hashCode(method_10064(x, y, z));
    }

    @Override
    public String toString() {
        // Minecraft prints a position as BlockPos{x=…, y=…, z=…}, not in brackets.
        return "[" + x + ", " + y + ", " + z + "]";
    }

    /** A position that can be moved. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2338 method_10062() {
            return new class_2338(x, y, z);
        }
    }
}
