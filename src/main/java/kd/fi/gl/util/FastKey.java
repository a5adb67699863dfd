package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite hash key: two keys are equal when their factors are equal in the same order.
 */
public class FastKey {

    /** Instances made since the last reset (for the query's statistics log). */
    public static int INIT_COUNT = 0;

    /** The key without factors: everything grouped under it falls into one group. */
    public static final FastKey EMPTY = new FastKey();

    private final List<Object> factors = new ArrayList<>(4);
    /**
     * The hash is built as factors are added, by the same formula as List.hashCode.
     */
    private int hash = 1;

    public FastKey() {
        // Counted in every constructor; the varargs one passes through this().
        INIT_COUNT++;
    }

    public FastKey(Object... factors) {
        this();
        for (Object factor : factors) {
            addFactor(factor);
        }
    }

    /**
     * Appends a factor (a Long, a String, a list of values ...) and returns this key. A key must
     * not get factors after it was put into a map.
     */
    public FastKey addFactor(Object factor) {
        factors.add(factor);
        // Adding a factor changes the hash, so a key already in a map would no longer be found.
        hash = 31 * hash + (factor == null ? 0 : factor.hashCode());
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing the cached hash first rejects most unequal keys before the list comparison.
        return this == o || o instanceof FastKey && hash == ((FastKey) o).hash && factors.equals(((FastKey) o).factors);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "FastKey" + factors;
    }
}
