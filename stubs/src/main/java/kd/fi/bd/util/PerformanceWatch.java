// Stand-in for the finance base module's stopwatch (kd.fi.bd.util): named segments and their times.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Times named segments one after another; {@link #show()} lists them.
 */
public class PerformanceWatch {

    private final String name;
    private final List<String> done = new ArrayList<>();
    private String segment;
    private long started;

    /**
     * @param owner the class timed (its name heads the summary)
     * @param name  what is timed
     * @param flag  not used by the stand-in
     */
    public PerformanceWatch(Class<?> owner, String name, boolean flag) {
        this.name = owner.getSimpleName() + "/" + name;
    }

    public void start(String segment) {
        this.segment = segment;
        this.started = System.currentTimeMillis();
    }

    /**
     * Ends the running segment; does nothing when none runs.
     */
    public void stop() {
        if (segment != null) {
            done.add(segment + ": " + (System.currentTimeMillis() - started) + "ms");
            segment = null;
        }
    }

    public String show() {
        return name + " " + done;
    }
}
