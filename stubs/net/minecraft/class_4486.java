// Stand-in for the host (Minecraft): how a chunk record in a region file is compressed; one scheme, zlib.
package net.minecraft;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class class_4486 {
    public static final class_4486 field_20443 = new class_4486(2);

    private final int id;

    private class_4486(int id) {
        this.id = id;
    }

    public static class_4486 method_21883(int id) {
        return id == field_20443.id ? field_20443 : null;
    }

    public int method_21882() {
        return id;
    }

    public OutputStream method_21886(OutputStream out) {
        return new DeflaterOutputStream(out);
    }

    public InputStream method_21885(InputStream in) {
        return new InflaterInputStream(in);
    }
}
