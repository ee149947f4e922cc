// Stand-in for the host (Minecraft): a section position (chunk x, section y, chunk z).
package net.minecraft;

public record class_4076(int x, int y, int z) {
    public static class_4076 method_18681(class_1923 chunk, int sectionY) {
        return new class_4076(chunk.field_9181, sectionY, chunk.field_9180);
    }

    public static int method_18675(int block) {
        return block >> 4;
    }
}
