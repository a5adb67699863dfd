// Stand-in for the finance base module's debug-trace switch (kd.fi.bd.util).
package kd.fi.bd.util;

public class DebugTrace {

    /**
     * Whether verbose tracing of the reports' DataSets is on: the system property
     * {@code fi.bd.debugtrace} set to true.
     */
    public static boolean enable() {
        return Boolean.getBoolean("fi.bd.debugtrace");
    }
}
