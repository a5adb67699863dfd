// Stand-in for the platform's session manager (kd.bos.mvc): the open views by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * The session's open views. The stand-in has one session per process; the host registers the
 * views it opens with {@link #addView}.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /**
     * The view open under {@code pageId}, or null.
     */
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }
}
