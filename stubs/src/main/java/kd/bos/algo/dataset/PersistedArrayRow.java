// Stand-in for the platform's read-only array row (kd.bos.algo.dataset).
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class PersistedArrayRow extends AbstractRow {

    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        super(rowMeta, copy && values != null ? values.clone() : values);
    }
}
