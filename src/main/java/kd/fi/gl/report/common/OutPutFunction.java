package kd.fi.gl.report.common;

import kd.bos.algo.Row;

/**
 * Turns one source row into output rows and hands them to the collector.
 */
public interface OutPutFunction {

    /**
     * May hand the collector no row, one row or several rows.
     */
    void output(Row row, ICollector collector);
}
