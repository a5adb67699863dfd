/*
 * A report row laid out by the current context's row meta, with its value array taken from the
 * context's recyclable row storage. Each new row is filled with type defaults and tagged with its
 * row type, so a context must be bound to the thread before any row is created.
 */
package kd.fi.gl.report.subledger.export;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.SettableArrayRow;

/**
 * subledger row
 */
public class SubLedgerRow extends SettableArrayRow {

	/**
	 * @param rowType row type in subLedger
	 */
	public SubLedgerRow(String rowType) {
		super(SubLedgerQueryContext.getCurrent().getRowMeta(), null, false);
		RowMeta rowMeta = getRowMeta();
		super.setValues(SubLedgerQueryContext.getCurrent().getRowStorage().useOne(rowMeta));
		// init the default value of every field by its data type
		Arrays.stream(rowMeta.getFields()).forEach(field -> {
			DataType dataType = field.getDataType();
			Object defaultValue = null;
			if (dataType == DataType.LongType) {
				defaultValue = 0L;
			} else if (dataType == DataType.BigDecimalType) {
				defaultValue = BigDecimal.ZERO;
			} else if (dataType == DataType.StringType) {
				defaultValue = "";
			}
			super.setValue(rowMeta.getFieldIndex(field.getAlias()), defaultValue);
		});
		super.setValue(rowMeta.getFieldIndex("rowtype"), rowType);
	}

	public SubLedgerRow copy() {
		// The new row takes its own array from storage, then every value, rowtype included, is
		// overwritten with this row's values.
		SubLedgerRow copy = new SubLedgerRow("");
		// copy current values
		System.arraycopy(values(), 0, copy.values(), 0, values().length);
		return copy;
	}
}
