// Stand-in for the host (Minecraft): climate parameters and the search tree of a parameter list.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_6544 {
    private class_6544() {
    }

    /** A range of one climate parameter. */
    public record class_6546(long comp_103, long comp_104) {
    }

    /** A point to find the nearest entry for: six parameters (the seventh, an offset, is sought at 0). */
    public record class_6553(long comp_112, long comp_113, long comp_114, long comp_115, long comp_116, long comp_117) {
    }

    /**
     * Values, each with seven parameter ranges, held in a tree: groups of up to four entries under inner nodes whose
     * ranges cover their children, and the last result found per thread.
     */
    public static class class_6547<T> {
        private final List<T> values;
        private final Tree<T> index;

        public class_6547(List<class_6546[]> parameters, List<T> values) {
            this.values = List.copyOf(values);
            List<Node> level = new ArrayList<>();
            for (int i = 0; i < values.size(); i++) level.add(new Leaf<>(parameters.get(i), values.get(i)));
            while (level.size() > 1) {
                List<Node> parents = new ArrayList<>();
                for (int i = 0; i < level.size(); i += 4) {
                    parents.add(new Inner(level.subList(i, Math.min(level.size(), i + 4)).toArray(new Node[0])));
                }
                level = parents;
            }
            this.index = new Tree<>(level.get(0) instanceof Inner ? level.get(0) : new Inner(new Node[] {level.get(0)}));
        }

        public List<T> values() {
            return values;
        }
    }

    private static final class Tree<T> {
        private final ThreadLocal<Leaf<T>> lastResult = new ThreadLocal<>();
        private final Node root;

        Tree(Node root) {
            this.root = root;
        }
    }

    private abstract static class Node {
        protected final class_6546[] parameterSpace;

        Node(class_6546[] parameterSpace) {
            this.parameterSpace = parameterSpace;
        }
    }

    private static final class Leaf<T> extends Node {
        private final T value;

        Leaf(class_6546[] parameters, T value) {
            super(parameters);
            this.value = value;
        }
    }

    private static final class Inner extends Node {
        private final Node[] children;

        Inner(Node[] children) {
            super(cover(children));
            this.children = children;
        }

        private static class_6546[] cover(Node[] children) {
            class_6546[] space = new class_6546[7];
            for (int i = 0; i < 7; i++) {
                long min = Long.MAX_VALUE;
                long max = Long.MIN_VALUE;
                for (Node child : children) {
                    min = Math.min(min, child.parameterSpace[i].comp_103());
                    max = Math.max(max, child.parameterSpace[i].comp_104());
                }
                space[i] = new class_6546(min, max);
            }
            return space;
        }
    }
}
