// Stand-in for the host (Minecraft): a compound NBT tag. Tags are plain objects: Byte, Short, Integer, Long,
// Float, Double, String, byte[], int[], class_2501 (long array), class_2499 (list) and class_2487.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 {
    final Map<String, Object> entries = new LinkedHashMap<>();

    /** NBT type id of a tag object. */
    static int typeOf(Object tag) {
        if (tag instanceof Byte) return 1;
        if (tag instanceof Short) return 2;
        if (tag instanceof Integer) return 3;
        if (tag instanceof Long) return 4;
        if (tag instanceof Float) return 5;
        if (tag instanceof Double) return 6;
        if (tag instanceof byte[]) return 7;
        if (tag instanceof String) return 8;
        if (tag instanceof class_2499) return 9;
        if (tag instanceof class_2487) return 10;
        if (tag instanceof int[]) return 11;
        if (tag instanceof class_2501) return 12;
        throw new IllegalArgumentException("Not a tag: " + tag);
    }

    static Object copy(Object tag) {
        if (tag instanceof class_2487 compound) return compound.method_10553();
        if (tag instanceof class_2499 list) {
            class_2499 copy = new class_2499();
            list.forEach(element -> copy.add(copy(element)));
            return copy;
        }
        if (tag instanceof class_2501 longs) return new class_2501(longs.value.clone());
        if (tag instanceof byte[] bytes) return bytes.clone();
        if (tag instanceof int[] ints) return ints.clone();
        return tag;
    }

    /** The tag stored under {@code key}, or null. */
    public Object get(String key) {
        return entries.get(key);
    }

    public boolean method_10573(String key, int type) {
        Object tag = entries.get(key);
        if (tag == null) return false;
        int actual = typeOf(tag);
        return actual == type || (type == 99 && actual >= 1 && actual <= 6);
    }

    public boolean method_10577(String key) {
        return method_10571(key) != 0;
    }

    private Number number(String key) {
        return entries.get(key) instanceof Number number ? number : 0;
    }

    public byte method_10571(String key) {
        return number(key).byteValue();
    }

    public int method_10550(String key) {
        return number(key).intValue();
    }

    public long method_10537(String key) {
        return number(key).longValue();
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof String text ? text : "";
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    public class_2499 method_10554(String key, int elementType) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || typeOf(list.get(0)) == elementType)) {
            return list;
        }
        return new class_2499();
    }

    public long[] method_10565(String key) {
        return entries.get(key) instanceof class_2501 longs ? longs.value : new long[0];
    }

    public Object method_10566(String key, Object tag) {
        typeOf(tag);
        return entries.put(key, tag);
    }

    public void method_10569(String key, int value) {
        entries.put(key, value);
    }

    public void method_10544(String key, long value) {
        entries.put(key, value);
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, (byte) (value ? 1 : 0));
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((key, tag) -> copy.entries.put(key, copy(tag)));
        return copy;
    }

    @Override
    public String toString() {
        // Prints Java's map form, not Minecraft's SNBT text.
        return entries.toString();
    }
}
