package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to the GL's distributed cache. Without a cache server it is kept in this process: one
 * map per module.
 */
public final class CacheHelper {

    private static final Map<CacheModule, Map<String, String>> CACHES = new ConcurrentHashMap<>();

    private CacheHelper() {
    }

    public static DistributeCache getDistributeCache(CacheModule module) {
        Map<String, String> values = CACHES.computeIfAbsent(module, m -> new ConcurrentHashMap<>());
        return new DistributeCache() {
            @Override
            public String get(String key) {
                return values.get(key);
            }

            @Override
            public void put(String key, String value) {
                values.put(key, value);
            }
        };
    }
}
