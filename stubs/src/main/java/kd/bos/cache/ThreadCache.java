// Stand-in for the platform's per-thread cache (kd.bos.cache): a map held by each thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Values cached for the current thread only; another thread sees its own, separate map.
 */
public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    /**
     * The value stored under {@code key} in this thread, or null.
     */
    public static Object get(String key) {
        return CACHE.get().get(key);
    }

    /**
     * The value stored under {@code key} in this thread; when there is none, {@code supplier}
     * computes it and the result is stored for later calls.
     */
    public static Object get(String key, Supplier<?> supplier) {
        return CACHE.get().computeIfAbsent(key, k -> supplier.get());
    }
    /**
     * Stores the value under {@code key} for this thread.
     */
    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }
}
