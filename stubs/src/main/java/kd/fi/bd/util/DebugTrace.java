// Stand-in for the finance base module's debug switch (kd.fi.bd.util).
package kd.fi.bd.util;

public class DebugTrace {

    /**
     * Whether verbose tracing is on: the JVM system property fi.bd.debugtrace is "true".
     */
    public static boolean enable() {
        return Boolean.getBoolean("fi.bd.debugtrace");
    }
}
