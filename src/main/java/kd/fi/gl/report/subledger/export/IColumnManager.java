package kd.fi.gl.report.subledger.export;

import java.util.List;

import kd.bos.algo.Field;

/**
 * A contributor of columns to the sub-ledger export rows.
 */
public interface IColumnManager {

    /**
     * The fields this manager adds to the export row, in order.
     */
    List<Field> getFields();
}
