/*
 * Copies a climate parameter search tree into flat arrays and answers nearest-leaf queries on
 * them. The static of method finds the tree, its root and its per-thread last-result slot by
 * matching field types. The constructor walks the tree depth-first and records each node's bound
 * pairs, child range and, for leaves, the leaf object and its value. findValue starts from the
 * leaf in that slot and writes the winner back, so the flat search and the tree share one cached
 * answer per thread.
 */
package com.example.pregen.terrain;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_6544;

/**
 * Flat array copy of a climate parameter search tree, read by reflection and searched in the same order
 * as the original tree, sharing its per-thread last result.
 */
public final class FlatClimateIndex {
    /**
     * Each node stores one bound pair per parameter, so a node's bounds fill 14 consecutive longs
     * starting at node * 14.
     */
    private static final int PARAMETERS = 7;

    private final long[] bounds;
    /**
     * The children of node i are children[childStart[i]] up to but not including
     * children[childEnd[i]]; a leaf's range is empty.
     */
    private final int[] childStart;
    private final int[] childEnd;
    private final int[] children;
    /**
     * Non-null only at leaf indices, which is how search tells a leaf from an inner node.
     */
    private final Object[] leaves;
    private final Object[] values;
    /**
     * Maps each leaf object, by identity, to its flat index, so the thread's last result can
     * become a starting best leaf.
     */
    private final Map<Object, Integer> leafIndex = new IdentityHashMap<>();
    private final ThreadLocal<Object> lastResult;

    private FlatClimateIndex(Object root, ThreadLocal<Object> lastResult) throws ReflectiveOperationException {
        this.lastResult = lastResult;

        List<Object> nodes = new ArrayList<>();
        Map<Object, Integer> nodeIndex = new IdentityHashMap<>();
        // Pre-order walk: every parent is indexed before its children, and the root gets index 0,
        // where search starts.
        collect(root, nodes, nodeIndex);

        int nodeCount = nodes.size();
        this.bounds = new long[nodeCount * PARAMETERS * 2];
        this.childStart = new int[nodeCount];
        this.childEnd = new int[nodeCount];
        this.leaves = new Object[nodeCount];
        this.values = new Object[nodeCount];

        List<Integer> flatChildren = new ArrayList<>();
        for (int i = 0; i < nodeCount; ++i) {
            Object node = nodes.get(i);
            class_6544.class_6546[] parameters =
                (class_6544.class_6546[]) field(node, class_6544.class_6546[].class).get(node);
            // The of method catches this exception and returns null.
            if (parameters.length != PARAMETERS) {
                throw new IllegalStateException("Expected 7 climate parameters");
            }

            for (int parameter = 0; parameter < PARAMETERS; ++parameter) {
                bounds[(i * PARAMETERS + parameter) * 2] = parameters[parameter].comp_103();
                bounds[(i * PARAMETERS + parameter) * 2 + 1] = parameters[parameter].comp_104();
            }

            Object[] children = childrenOf(node);
            this.childStart[i] = flatChildren.size();
            if (children == null) {
                // Leaf: the node itself is what the shared last result holds.
                leaves[i] = node;
                values[i] = valueOf(node);
                leafIndex.put(node, i);
            } else {
                for (Object child : children) {
                    flatChildren.add(nodeIndex.get(child));
                }
            }
            this.childEnd[i] = flatChildren.size();
        }
        this.children = flatChildren.stream().mapToInt(Integer::intValue).toArray();
    }

    public static FlatClimateIndex of(class_6544.class_6547<?> values) {
        try {
            Object tree = treeOf(values);
            ThreadLocal<Object> lastResult = lastResultOf(tree);
            // Takes the root from a non-static field that is not the ThreadLocal; if several
            // fields qualify, the last one scanned wins.
            Object root = null;
            for (Field field : tree.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() != ThreadLocal.class) {
                    field.setAccessible(true);
                    root = field.get(tree);
                }
            }
            return root == null ? null : new FlatClimateIndex(root, lastResult);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Searches starting from the thread's last result. Returns {@code null} when that last result is not a
     * leaf of this index.
     */
    public Object findValue(class_6544.class_6553 target) {
        // Only six target coordinates are read; for the seventh parameter, distance measures from
        // 0.
        long p0 = target.comp_112();
        long p1 = target.comp_113();
        long p2 = target.comp_114();
        long p3 = target.comp_115();
        long p4 = target.comp_116();
        long p5 = target.comp_117();

        Object cached = lastResult.get();
        Integer cachedIndex = cached == null ? null : leafIndex.get(cached);
        // A non-null last result that this index does not know makes the lookup return null rather
        // than start from a wrong leaf.
        if (cached != null && cachedIndex == null) {
            return null;
        }

        int result = search(0, p0, p1, p2, p3, p4, p5, cachedIndex == null ? -1 : cachedIndex);
        // Stores the leaf object, not its index, so the next call on this thread can map it back
        // through leafIndex.
        lastResult.set(leaves[result]);
        return values[result];
    }

    /**
     * Squared distance from the target point to the node's box, where each axis adds 0 when its
     * coordinate is in range. A target at 5 on an axis bounded 0..3 adds (5 - 3)^2 = 4.
     */
    private long distance(int node, long p0, long p1, long p2, long p3, long p4, long p5) {
        long[] parameterBounds = bounds;
        int base = node * PARAMETERS * 2;
        long total = square(axis(p0, parameterBounds[base], parameterBounds[base + 1]));
        total += square(axis(p1, parameterBounds[base + 2], parameterBounds[base + 3]));
        total += square(axis(p2, parameterBounds[base + 4], parameterBounds[base + 5]));
        total += square(axis(p3, parameterBounds[base + 6], parameterBounds[base + 7]));
        total += square(axis(p4, parameterBounds[base + 8], parameterBounds[base + 9]));
        total += square(axis(p5, parameterBounds[base + 10], parameterBounds[base + 11]));
        total += square(axis(0, parameterBounds[base + 12], parameterBounds[base + 13]));
        return total;
    }

    /**
     * Gives how far value lies outside [min, max], and 0 inside. With min 0 and max 3, value 5
     * gives 2, value -2 gives 2 through belowMin, and value 1 gives 0.
     */
    private static long axis(long value, long min, long max) {
        long aboveMax = value - max;
        long belowMin = min - value;
        return aboveMax > 0 ? aboveMax : Math.max(belowMin, 0);
    }

    private static long square(long value) {
        return value * value;
    }

    private int search(
        int node,
        long p0,
        long p1,
        long p2,
        long p3,
        long p4,
        long p5,
        int bestLeaf
    ) {
        if (leaves[node] != null) {
            return node;
        }

        long bestDistance = bestLeaf < 0 ? Long.MAX_VALUE :
            distance(bestLeaf, p0, p1, p2, p3, p4, p5);
        for (int index = childStart[node]; index < childEnd[node]; ++index) {
            int child = children[index];
            long childDistance = distance(child, p0, p1, p2, p3, p4, p5);
            // Descends only into a child whose box is strictly closer than the current best. On
            // ties, the earlier best is kept.
            if (bestDistance > childDistance) {
                int leaf = search(child, p0, p1, p2, p3, p4, p5, bestLeaf);
                // A leaf child comes back as itself, with its distance already known. If the
                // recursion finds nothing better, it returns the current best at distance
                // bestDistance, so the check below changes nothing.
                long leafDistance = child == leaf ? childDistance :
                    distance(leaf, p0, p1, p2, p3, p4, p5);
                if (bestDistance > leafDistance) {
                    bestDistance = leafDistance;
                    bestLeaf = leaf;
                }
            }
        }
        return bestLeaf;
    }

    private static void collect(Object node, List<Object> nodes, Map<Object, Integer> indexes)
        throws ReflectiveOperationException {
        indexes.put(node, nodes.size());
        nodes.add(node);
        Object[] children = childrenOf(node);
        if (children != null) {
            for (Object child : children) {
                collect(child, nodes, indexes);
            }
        }
    }

    /**
     * Returns the first non-static array field that is not the parameter array; null marks a leaf.
     */
    private static Object[] childrenOf(Object node) throws ReflectiveOperationException {
        for (Field field : node.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType().isArray()
                && field.getType() != class_6544.class_6546[].class) {
                field.setAccessible(true);
                return (Object[]) field.get(node);
            }
        }
        return null;
    }

    private static Object valueOf(Object leaf) throws ReflectiveOperationException {
        for (Field field : leaf.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isArray()) {
                field.setAccessible(true);
                return field.get(leaf);
            }
        }
        throw new NoSuchFieldException("leaf value");
    }

    /**
     * Walks up the class hierarchy and returns the first non-static field of exactly this type,
     * made accessible.
     */
    private static Field field(Object owner, Class<?> type) throws NoSuchFieldException {
        for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(type.getName());
    }

    /**
     * Finds the tree as the first non-static, non-primitive, non-null field whose class declares a
     * non-static ThreadLocal field.
     */
    static Object treeOf(Object values) throws ReflectiveOperationException {
        for (Field field : values.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                Object value = field.get(values);
                if (value == null) {
                    continue;
                }
                for (Field candidate : value.getClass().getDeclaredFields()) {
                    if (!Modifier.isStatic(candidate.getModifiers()) && candidate.getType() == ThreadLocal.class) {
                        return value;
                    }
                }
            }
        }
        throw new NoSuchFieldException("index");
    }

    static ThreadLocal<Object> lastResultOf(Object tree) throws ReflectiveOperationException {
        return (ThreadLocal<Object>) field(tree, ThreadLocal.class).get(tree);
    }
}
