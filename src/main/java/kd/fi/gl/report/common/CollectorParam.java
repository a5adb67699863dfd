package kd.fi.gl.report.common;

import kd.bos.algo.RowMeta;

/**
 * What a collector hands to the output functions it makes: the report parameter and the output
 * row layout.
 */
public class CollectorParam {

    private final Object param;
    private final RowMeta rowMeta;

    /**
     * Both values are stored as given; what the param object holds is up to the collector that
     * makes it.
     */
    public CollectorParam(Object param, RowMeta rowMeta) {
        this.param = param;
        this.rowMeta = rowMeta;
    }

    public Object getParam() {
        return param;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
