// Stand-in for the host (Minecraft): the dynamic operations over NBT tags that codecs encode to and parse from.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class class_2509 implements DynamicOps<Object> {
    public static final class_2509 field_11560 = new class_2509();

    private class_2509() {
    }

    @Override
    public Object createString(String value) {
        // A plain String stands for the string tag, where Minecraft's ops wrap it in a string tag
        // object.
        return value;
    }

    @Override
    public Optional<String> getString(Object input) {
        return input instanceof String text ? Optional.of(text) : Optional.empty();
    }

    @Override
    public Object createList(List<Object> values) {
        class_2499 list = new class_2499();
        list.addAll(values);
        return list;
    }

    @Override
    public Optional<List<Object>> getList(Object input) {
        return input instanceof class_2499 list ? Optional.of(new ArrayList<>(list)) : Optional.empty();
    }

    @Override
    public Object createLongs(long[] values) {
        return new class_2501(values);
    }

    @Override
    public Optional<long[]> getLongs(Object input) {
        return input instanceof class_2501 longs ? Optional.of(longs.value) : Optional.empty();
    }

    @Override
    public Object createMap(Map<String, Object> values) {
        class_2487 compound = new class_2487();
        values.forEach(compound::method_10566);
        return compound;
    }

    @Override
    public Optional<Map<String, Object>> getMap(Object input) {
        return input instanceof class_2487 compound
                ? Optional.of(new LinkedHashMap<>(compound.entries)) : Optional.empty();
    }
}
