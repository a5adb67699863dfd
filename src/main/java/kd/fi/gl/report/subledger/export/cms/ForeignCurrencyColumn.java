/*
 * Adds foreign-currency columns to subledger export rows: currency id, foreign debit and credit,
 * local rate and foreign ending balance. Each selector method adds "source alias" query fields,
 * and the matching fill method copies those aliases into the output row by field index, so the
 * aliases and the fill names must stay in step. Voucher rows carry the entry's foreign amounts.
 * Opening rows carry only the foreign opening balance, with zero movement. Year rows derive
 * movement by subtraction. Currency is added as a dimension, and the columns are active only when
 * the query state asks for foreign currency.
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

public class ForeignCurrencyColumn extends SubLedgerColumnManager {

	@Override
	public List<Field> getFields() {
		List<Field> res = new LinkedList<>();
		res.add(new Field("currency", DataType.LongType));
		res.add(new Field("creditfor", DataType.BigDecimalType));
		res.add(new Field("debitfor", DataType.BigDecimalType));
		res.add(new Field("localrate", DataType.BigDecimalType));
		res.add(new Field("endfor", DataType.BigDecimalType));
		return res;
	}

	@Override
	public Set<String> getVoucherSelectors() {
		Set<String> res = super.getVoucherSelectors();
		// Each selector is "path alias": the entry's debitori is read under the alias debitfor,
		// the name fillVoucherRow reads it by.
		res.add(String.join("", "entries", ".", "debitori", " ", "debitfor"));
		res.add(String.join("", "entries", ".", "creditori", " ", "creditfor"));
		res.add(String.join("", "entries", ".", "localrate", " ", "localrate"));
		res.add(String.join("", "entries", ".", "currency", " ", "currency"));
		return res;
	}

	@Override
	protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillVoucherRow(sourceRow, newRowToFill);
		// Indexes are looked up by name in the target row's meta, so the names must match those
		// declared in getFields.
		RowMeta rowMeta = newRowToFill.getRowMeta();		
		newRowToFill.setValue(rowMeta.getFieldIndex("currency"), sourceRow.getLong("currency"));
		newRowToFill.setValue(rowMeta.getFieldIndex("creditfor"), sourceRow.getBigDecimal("creditfor"));
		newRowToFill.setValue(rowMeta.getFieldIndex("debitfor"), sourceRow.getBigDecimal("debitfor"));
		newRowToFill.setValue(rowMeta.getFieldIndex("localrate"), sourceRow.getBigDecimal("localrate"));

	}

	/**
	 * Opening balances are read in local amounts plus the foreign opening balance (beginfor, read
	 * as endfor), and no foreign movement.
	 */
	@Override
	public Set<String> getBeginBalSelectors() {
		Set<String> res = super.getBeginBalSelectors();
		res.add(String.join("", "creditlocal", " ", "creditlocal"));
		res.add(String.join("", "debitlocal", " ", "debitlocal"));
		res.add(String.join("", "currency", " ", "currency"));
		// beginfor is aliased as endfor, so fillBeginBalanceRow reads the opening foreign balance
		// under the ending-balance name.
		res.add(String.join("", "beginfor", " ", "endfor"));
		return res;
	}

	@Override
	protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillBeginBalanceRow(sourceRow, newRowToFill);
		RowMeta rowMeta = newRowToFill.getRowMeta();
		newRowToFill.setValue(rowMeta.getFieldIndex("currency"), sourceRow.getLong("currency"));
		// Opening rows have no foreign movement, so both sides are set to zero rather than read
		// from the source.
		newRowToFill.setValue(rowMeta.getFieldIndex("debitfor"), BigDecimal.ZERO);
		newRowToFill.setValue(rowMeta.getFieldIndex("creditfor"), BigDecimal.ZERO);
		newRowToFill.setValue(rowMeta.getFieldIndex("endfor"), sourceRow.getBigDecimal("endfor"));
	}

	@Override
	public Set<String> getYearBalSelectors() {
		Set<String> res = super.getYearBalSelectors();
		// These year selectors have no alias, so fillYearBalanceRow reads them by their own names.
		res.add(String.join("", "yearcreditfor"));
		res.add(String.join("", "yeardebitfor"));
		res.add(String.join("", "creditfor"));
		res.add(String.join("", "debitfor"));
		res.add(String.join("", "currency"));
		return res;
	}

	@Override
	protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
		RowMeta rowMeta = newRowToFill.getRowMeta();
		newRowToFill.setValue(rowMeta.getFieldIndex("currency"), sourceRow.getLong("currency"));
		// Debit movement is yeardebitfor minus debitfor: for example, 500 and 120 give 380. Credit
		// is derived the same way from its own pair.
		newRowToFill.setValue(rowMeta.getFieldIndex("debitfor"), sourceRow.getBigDecimal("yeardebitfor").subtract(sourceRow.getBigDecimal("debitfor")));
		newRowToFill.setValue(rowMeta.getFieldIndex("creditfor"), sourceRow.getBigDecimal("yearcreditfor").subtract(sourceRow.getBigDecimal("creditfor")));
	}

	@Override
	public void addDimensionFields(List<String> dimensions) {
		dimensions.add("currency");
	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		// filterInfo is not used; the flag comes from the current query context.
		return SubLedgerQueryContext.getCurrent().getStateChart().queryForeignCurrency();
	}

}
