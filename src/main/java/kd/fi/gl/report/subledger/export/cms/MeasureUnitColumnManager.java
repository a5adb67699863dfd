/*
 * Adds quantity columns to subledger export rows: measure unit, debit and credit quantity and
 * price, and ending quantity and price. It follows the same pattern of selector, then fill by
 * alias. A voucher entry has one quantity and one price. They are selected under the debitqty and
 * debitprice aliases, and fillVoucherRow puts them on the debit or credit side according to the
 * row's dc value, zeroing the other side. Opening rows carry the opening quantity as endqty with
 * zero movement. Year rows derive movement by subtraction. The columns are enabled only when the
 * query state shows quantities.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

public class MeasureUnitColumnManager extends SubLedgerColumnManager {

	private static final boolean showMeasureUnitSummary = true;
	
	@Override
	public List<Field> getFields() {
		List<Field> res = new LinkedList<>();
		res.add(new Field("measureunit", DataType.LongType));
		res.add(new Field("creditqty", DataType.BigDecimalType));
		res.add(new Field("creditprice", DataType.BigDecimalType));
		res.add(new Field("debitqty", DataType.BigDecimalType));
		res.add(new Field("debitprice", DataType.BigDecimalType));

		res.add(new Field("endqty", DataType.BigDecimalType));
		res.add(new Field("endprice", DataType.BigDecimalType));
		return res;
	}

	@Override
	public void addDimensionFields(List<String> dimensions) {
		dimensions.add("measureunit");
	}

	@Override
	public Set<String> getVoucherSelectors() {
		Set<String> res = super.getVoucherSelectors();
		res.add(String.join("", "entries", ".", "measureunit", " ", "measureunit"));
		// The single entry quantity and price are aliased as the debit values; fillVoucherRow
		// moves them to the credit columns for credit rows.
		res.add(String.join("", "entries", ".", "quantity", " ", "debitqty"));
		res.add(String.join("", "entries", ".", "price", " ", "debitprice"));
		return res;
	}

	@Override
	protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillVoucherRow(sourceRow, newRowToFill);
		RowMeta rowMeta = newRowToFill.getRowMeta();
		newRowToFill.setValue(rowMeta.getFieldIndex("measureunit"),
				sourceRow.getBigDecimal("measureunit"));
		// dc is read from the target row, not the source, so it must already be filled by the
		// superclass call above. "1" selects the debit side; any other value, including null,
		// selects the credit side.
		if ("1".equals(newRowToFill.getString("dc"))) {
			newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"),
					sourceRow.getBigDecimal("debitqty"));
			newRowToFill.setValue(rowMeta.getFieldIndex("debitprice"),
					sourceRow.getBigDecimal("debitprice"));
			newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"),
					BigDecimal.ZERO);
			newRowToFill.setValue(rowMeta.getFieldIndex("creditprice"),
					BigDecimal.ZERO);
		} else {
			newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"),
					BigDecimal.ZERO);
			newRowToFill.setValue(rowMeta.getFieldIndex("debitprice"),
					BigDecimal.ZERO);
			// Credit rows still read the entry quantity and price from the debit aliases, because
			// that is where the selectors put them.
			newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"),
					sourceRow.getBigDecimal("debitqty"));
			newRowToFill.setValue(rowMeta.getFieldIndex("creditprice"),
					sourceRow.getBigDecimal("debitprice"));
		}

	}

	@Override
	public Set<String> getBeginBalSelectors() {
		Set<String> res = super.getBeginBalSelectors();
		res.add(String.join("", "measureunit", " ", "measureunit"));
		// beginqty is aliased as endqty, the name fillBeginBalanceRow reads.
		res.add(String.join("", "beginqty", " ", "endqty"));
		return res;
	}

	@Override
	protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillBeginBalanceRow(sourceRow, newRowToFill);
		RowMeta rowMeta = newRowToFill.getRowMeta();
		newRowToFill.setValue(rowMeta.getFieldIndex("measureunit"),
				sourceRow.getBigDecimal("measureunit"));
		newRowToFill.setValue(rowMeta.getFieldIndex("endqty"), sourceRow.getBigDecimal("endqty"));
		// Opening rows carry no quantity movement on either side.
		newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"), BigDecimal.ZERO);
		newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"), BigDecimal.ZERO);
	}

	@Override
	public Set<String> getYearBalSelectors() {
		Set<String> res = super.getYearBalSelectors();
		res.add(String.join("", "measureunit", " ", "measureunit"));
		// These year fields have no alias and are read by their own names in fillYearBalanceRow.
		res.add(String.join("", "creditqty"));
		res.add(String.join("", "yearcreditqty"));
		res.add(String.join("", "debitqty"));
		res.add(String.join("", "yeardebitqty"));
		return res;
	}

	@Override
	protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillYearBalanceRow(sourceRow, newRowToFill);
		RowMeta rowMeta = newRowToFill.getRowMeta();
		newRowToFill.setValue(rowMeta.getFieldIndex("measureunit"),
				sourceRow.getBigDecimal("measureunit"));
		// Movement is the year figure minus the period figure: for example, yeardebitqty 40 and
		// debitqty 15 give a debit quantity of 25.
		newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"), sourceRow.getBigDecimal("yeardebitqty").subtract(sourceRow.getBigDecimal("debitqty")));
		newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"), sourceRow.getBigDecimal("yearcreditqty").subtract(sourceRow.getBigDecimal("creditqty")));
	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		// The flag comes from the current query context; filterInfo is not used.
		return SubLedgerQueryContext.getCurrent().getStateChart().showQty();
	}

}
