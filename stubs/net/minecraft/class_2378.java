// Stand-in for the host (Minecraft): a registry of named values.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> {
    private final Map<String, class_6880<T>> entries = new LinkedHashMap<>();

    public class_2378<T> register(String name, T value) {
        entries.put(name, class_6880.method_40223(value));
        return this;
    }

    public class_6880<T> first() {
        return entries.values().iterator().next();
    }
}
