// Stand-in for the host (Minecraft): the codec of a kind of density function; one object per kind.
package net.minecraft;

public final class class_7243<T> {
    private final String name;

    class_7243(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
