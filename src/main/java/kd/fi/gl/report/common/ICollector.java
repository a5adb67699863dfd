package kd.fi.gl.report.common;

/**
 * Receives the output rows (laid out by the report's row meta) that output functions make.
 */
public interface ICollector {

    /**
     * Called once per output row; one source row may give several calls.
     */
    void collect(Object[] row);
}
