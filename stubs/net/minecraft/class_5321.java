// Stand-in for the host (Minecraft): the key of an entry in a registry, such as a dimension.
package net.minecraft;

public record class_5321<T>(String registry, String location) {
    public static <T> class_5321<T> of(String registry, String location) {
        return new class_5321<>(registry, location);
    }

    public String method_29177() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
