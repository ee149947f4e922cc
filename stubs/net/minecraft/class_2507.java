// Stand-in for the host (Minecraft): reads and writes NBT in the binary tag format, plain or gzip-compressed.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    public static class_2487 method_10629(InputStream in) throws IOException {
        return method_10627(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
    }

    public static void method_10634(class_2487 tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        method_10628(tag, data);
        data.close();
    }

    public static class_2487 method_10627(DataInput in) throws IOException {
        if (in.readByte() != 10) {
            throw new IOException("Root tag must be a compound");
        }
        in.readUTF();
        return (class_2487) read(in, 10, 0);
    }

    public static void method_10628(class_2487 tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        write(out, tag);
    }

    /** Reads a tag and hands it to the visitor, which keeps the fields its selectors name. */
    public static void method_39855(DataInput in, class_6841 visitor) throws IOException {
        // Builds the whole tree and then filters it, whereas Minecraft's scan streams the input
        // and skips the fields no selector names.
        visitor.select(method_10627(in));
    }

    private static Object read(DataInput in, int type, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tag nested too deeply");
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            }
            case 8: return in.readUTF();
            case 9: {
                int elementType = in.readByte();
                int size = in.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < size; i++) list.add(read(in, elementType, depth + 1));
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                for (int child; (child = in.readByte()) != 0; ) {
                    String name = in.readUTF();
                    compound.entries.put(name, read(in, child, depth + 1));
                }
                return compound;
            }
            case 11: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                return ints;
            }
            case 12: {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                return new class_2501(longs);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    private static void write(DataOutput out, Object tag) throws IOException {
        switch (class_2487.typeOf(tag)) {
            case 1 -> out.writeByte((Byte) tag);
            case 2 -> out.writeShort((Short) tag);
            case 3 -> out.writeInt((Integer) tag);
            case 4 -> out.writeLong((Long) tag);
            case 5 -> out.writeFloat((Float) tag);
            case 6 -> out.writeDouble((Double) tag);
            case 7 -> {
                out.writeInt(((byte[]) tag).length);
                out.write((byte[]) tag);
            }
            case 8 -> out.writeUTF((String) tag);
            case 9 -> {
                class_2499 list = (class_2499) tag;
                out.writeByte(list.isEmpty() ? 0 : class_2487.typeOf(list.get(0)));
                out.writeInt(list.size());
                for (Object element : list) write(out, element);
            }
            case 10 -> {
                for (Map.Entry<String, Object> entry : ((class_2487) tag).entries.entrySet()) {
                    out.writeByte(class_2487.typeOf(entry.getValue()));
                    out.writeUTF(entry.getKey());
                    write(out, entry.getValue());
                }
                out.writeByte(0);
            }
            case 11 -> {
                out.writeInt(((int[]) tag).length);
                for (int value : (int[]) tag) out.writeInt(value);
            }
            default -> {
                long[] longs = ((class_2501) tag).value;
                out.writeInt(longs.length);
                for (long value : longs) out.writeLong(value);
            }
        }
    }
}
