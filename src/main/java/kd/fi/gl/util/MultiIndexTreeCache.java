package kd.fi.gl.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache whose entries are found by a path of factors (a trie: one level per factor). It holds
 * at most maxSize entries: adding to a full cache first empties it.
 */
public class MultiIndexTreeCache<T> {

    private final String name;
    private final int maxSize;
    private Node<T> root = new Node<>();
    private int size;

    public MultiIndexTreeCache(String name, int maxSize) {
        this.name = name;
        this.maxSize = maxSize;
    }

    /**
     * The entry stored under the path, or null.
     */
    public T retrieval(Object[] path) {
        Node<T> node = root;
        for (Object factor : path) {
            // Factors match by equals and hashCode. An empty path reads and writes the root's
            // entry.
            node = node.children.get(factor);
            if (node == null) {
                return null;
            }
        }
        return node.data;
    }

    /**
     * Stores the entry under the path, replacing one stored there before.
     */
    public void addData(T data, Object[] path) {
        // A full cache is emptied even when this add only replaces an existing entry. With maxSize
        // 0, every add starts from an empty cache.
        if (size >= maxSize) {
            clearAll();
        }
        Node<T> node = root;
        for (Object factor : path) {
            node = node.children.computeIfAbsent(factor, x -> new Node<>());
        }
        // Only a new entry counts, so replacing one leaves size unchanged.
        if (node.data == null) {
            size++;
        }
        node.data = data;
    }

    /** The number of entries. */
    public int getSize() {
        return size;
    }

    public void clearAll() {
        root = new Node<>();
        size = 0;
    }

    @Override
    public String toString() {
        return name + "(" + size + ")";
    }

    private static final class Node<T> {
        private final Map<Object, Node<T>> children = new HashMap<>(4);
        private T data;
    }
}
