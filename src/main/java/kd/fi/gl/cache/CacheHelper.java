package kd.fi.gl.cache;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the distributed cache of a module. In this process the cache is a map shared by all
 * callers of the module.
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    private CacheHelper() {
    }

    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new MapCache());
    }

    private static final class MapCache implements DistributeCache {

        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }
    }
}
