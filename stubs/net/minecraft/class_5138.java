// Stand-in for the host (Minecraft): the structure manager; the stand-in worlds hold no structures.
package net.minecraft;

public class class_5138 {
    public class_5138 method_29951(class_3233 region) {
        return new class_5138();
    }
}
