// Stand-in for the host (DataFixerUpper): builds and reads values of one serialized form.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface DynamicOps<T> {
    T createString(String value);

    Optional<String> getString(T input);

    T createList(List<T> values);

    Optional<List<T>> getList(T input);

    T createLongs(long[] values);

    Optional<long[]> getLongs(T input);

    T createMap(Map<String, T> values);

    Optional<Map<String, T>> getMap(T input);
}
