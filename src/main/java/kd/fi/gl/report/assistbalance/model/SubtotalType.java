/*
 * Subtotal tree levels, each carrying a sequence number stepping by three from Total (0) to
 * Account (12).
 */
package kd.fi.gl.report.assistbalance.model;

/**
 * 树层级类型
 */
public enum SubtotalType {
    Account(12),
    Currency(9),
    Org(6),
    MeasureUnit(3),
    Total(0),
    ;
    private int sequence;

    SubtotalType(int seq) {
        sequence = seq;
    }

    public int getSequence() {
        return sequence;
    }
}
