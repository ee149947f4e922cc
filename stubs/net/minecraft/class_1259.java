// Stand-in for the host (Minecraft): boss bar colours and styles.
package net.minecraft;

public abstract class class_1259 {
    public enum class_1260 {
        field_5785
    }

    public enum class_1261 {
        field_5795
    }
}
