// Stand-in for the host (Minecraft): a long array NBT tag.
package net.minecraft;

public class class_2501 {
    final long[] value;

    public class_2501(long[] value) {
        this.value = value;
    }
}
