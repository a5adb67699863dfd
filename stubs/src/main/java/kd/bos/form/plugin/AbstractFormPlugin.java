// Stand-in for the platform's form plug-in base (kd.bos.form.plugin): knows its page and that page's cache.
package kd.bos.form.plugin;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

/**
 * Base of a plug-in bound to a page. The host sets the page id with {@link #setPageId} before
 * calling the plug-in.
 */
public abstract class AbstractFormPlugin {

    private String pageId;

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    /**
     * The cache of the plug-in's page; it sees the same values as any {@link PageCache} opened
     * with that page id.
     *
     * @throws IllegalStateException when the host has not set the page id
     */
    public IPageCache getPageCache() {
        if (pageId == null) {
            throw new IllegalStateException("the host has not set the page id of " + getClass().getName());
        }
        return new PageCache(pageId, false);
    }
}
