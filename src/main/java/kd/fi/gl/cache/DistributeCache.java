package kd.fi.gl.cache;

/**
 * A string cache shared by the requests of all servers, scoped by a {@link CacheModule}.
 */
public interface DistributeCache {

    /**
     * The value of the key, or null when absent or expired.
     */
    String get(String key);

    void put(String key, String value);
}
