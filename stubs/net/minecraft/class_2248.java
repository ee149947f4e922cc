// Stand-in for the host (Minecraft): a block with one state, registered by name.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2248 {
    /** Every block state, by id and by name. */
    public static final StateIds<class_2680> field_10651 = new StateIds<>();

    private final String name;
    private final class_2680 defaultState;

    public class_2248(String name, boolean fluid, boolean hasBlockEntity) {
        this.name = name;
        this.defaultState = new class_2680(this, fluid, hasBlockEntity);
        field_10651.add(name, defaultState);
    }

    public String name() {
        return name;
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Ids and names of registered values. */
    public static final class StateIds<T> {
        private final List<T> byId = new ArrayList<>();
        private final Map<String, T> byName = new ConcurrentHashMap<>();

        synchronized void add(String name, T value) {
            byId.add(value);
            byName.put(name, value);
        }

        /** The value registered under {@code name}, or null. */
        public T byName(String name) {
            class_2246.field_10124.hashCode(); // the block list registers itself on first use
            return byName.get(name);
        }
    }
}
