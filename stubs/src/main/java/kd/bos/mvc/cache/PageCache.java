// Stand-in for the platform's page cache (kd.bos.mvc.cache): one process-wide map per page id.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * The cache of one page. All PageCache objects with the same page id read and write the same
 * values, which live as long as the process.
 */
public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    /**
     * @param ignored the second argument of the platform's constructor; it makes no difference here
     */
    public PageCache(String pageId, boolean ignored) {
        this.values = PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    /**
     * Stores {@code value} under {@code key}; a null value removes the key.
     */
    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
