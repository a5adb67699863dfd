package kd.fi.gl.report.assistbalance.model;

import java.util.Objects;

import kd.fi.gl.util.FastKey;

/**
 * Identifies a subtotal: its type and the key of the rows grouped into it.
 */
public class AssistSubtotalKey {

    /** Instances made since the last reset (for the query's statistics log). */
    public static int INIT_COUNT = 0;

    private final SubtotalType type;
    private final FastKey groupKey;

    public AssistSubtotalKey(SubtotalType type, FastKey groupKey) {
        // Counts every instance made, including each one built by an AssistBalanceSubtotal.
        INIT_COUNT++;
        this.type = type;
        this.groupKey = groupKey;
    }

    @Override
    public boolean equals(Object o) {
        // The same group key under two types gives two different subtotals.
        return o instanceof AssistSubtotalKey && type == ((AssistSubtotalKey) o).type
                && Objects.equals(groupKey, ((AssistSubtotalKey) o).groupKey);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so keys work in hash maps.
        return Objects.hash(type, groupKey);
    }

    @Override
    public String toString() {
        return type + ":" + groupKey;
    }
}
