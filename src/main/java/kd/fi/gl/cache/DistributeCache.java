package kd.fi.gl.cache;

/**
 * A text cache shared between requests, scoped to one module.
 */
public interface DistributeCache {

    /** The value under the key, or null. */
    String get(String key);

    void put(String key, String value);
}
