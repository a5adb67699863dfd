// Stand-in for the platform's page cache contract (kd.bos.form): string values kept for one page.
package kd.bos.form;

public interface IPageCache {

    /**
     * The value stored under {@code key} for the page, or null.
     */
    String get(String key);

    void put(String key, String value);
}
