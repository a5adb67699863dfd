// Stand-in for the platform's writable array row (kd.bos.algo.dataset).
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class SettableArrayRow extends AbstractRow {

    /**
     * @param values an Object[] of the row's values, or null for an empty row
     */
    public SettableArrayRow(RowMeta rowMeta, Object values, boolean copy) {
        super(rowMeta, copy && values != null ? ((Object[]) values).clone() : (Object[]) values);
    }

    public void setValue(int index, Object value) {
        values[index] = value;
    }

    /**
     * Makes the given array this row's backing values (not a copy).
     */
    public void setValues(Object[] values) {
        this.values = values;
    }
}
