package kd.fi.gl.cache;

/**
 * A text key/value cache shared by the requests of one module.
 */
public interface DistributeCache {

    /**
     * The value stored under the key, or null.
     */
    String get(String key);

    /**
     * Stores the value under the key, replacing any earlier one.
     */
    void put(String key, String value);
}
