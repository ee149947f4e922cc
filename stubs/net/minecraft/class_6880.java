// Stand-in for the host (Minecraft): a holder of a value.
package net.minecraft;

public interface class_6880<T> {
    T comp_349();

    static <T> class_6880<T> method_40223(T value) {
        return new Direct<>(value);
    }

    /** A holder of a value known at once. */
    record Direct<T>(T value) implements class_6880<T> {
        @Override
        public T comp_349() {
            return value;
        }
    }
}
