/*
 * Builds period total rows of type "4" per dimension, summing detail rows (type "2") and opening
 * rows (type "1"). A total's period comes from periodIDItr, not from the rows. periodIDItr walks
 * the bd_period ids from the org's start period to the context's end period, and each new total
 * takes the next id, so totals step through the periods in order. The iterator is rebuilt when it
 * runs out, and outputWhenFinished emits totals for any periods still left after the last row.
 */
package kd.fi.gl.report.subledger.export;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLApp;

public class PeriodSummaryWorker extends SubLedgerSummaryWorker {

	/**
	 * 因为同一个org可能涉及到多个期间，此时本期合计需要重置工作期间
	 */
	private Iterator<Long> periodIDItr;

	@Override
	public void consumeGoods(SubLedgerRow current, SubLedgerRow nextDetailRow) {
		current.setValue(debitLocalIndex, current.getBigDecimal(debitLocalIndex).add(nextDetailRow.getBigDecimal(debitLocalIndex)));
		current.setValue(creditLocalIndex, current.getBigDecimal(creditLocalIndex).add(nextDetailRow.getBigDecimal(creditLocalIndex)));
		if (debitForIndex != -1 && creditForIndex != -1) {
			current.setValue(debitForIndex, current.getBigDecimal(debitForIndex).add(nextDetailRow.getBigDecimal(debitForIndex)));
			current.setValue(creditForIndex, current.getBigDecimal(creditForIndex).add(nextDetailRow.getBigDecimal(creditForIndex)));
		}
		if (isShowQtySum) {
			current.setValue(debitQtyIndex, current.getBigDecimal(debitQtyIndex).add(nextDetailRow.getBigDecimal(debitQtyIndex)));
			current.setValue(creditQtyIndex, current.getBigDecimal(creditQtyIndex).add(nextDetailRow.getBigDecimal(creditQtyIndex)));
		}
	}

	@Override
	public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextDetailRow) {
		String rowType = nextDetailRow.getString("rowtype");
		return super.needConsumeNext(currentProduct, nextDetailRow) && ("1".equals(rowType) || "2".equals(rowType));
	}

	@Override
	public boolean needOutputCurrent(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
		if (currentProduct == null) {
			return false;
		}
		if ("1".equals(nextGoods.getString("rowtype")) || "2".equals(nextGoods.getString("rowtype"))) {
			boolean baseDimensionMatched = isBaseDimensionMatched(currentProduct, nextGoods);
			// Periods are compared as text, so a Long 202 and another numeric type holding 202
			// still match.
			boolean isPeriodMatched = Objects.equals(currentProduct.get("period").toString(), nextGoods.get("period").toString());
			// A change of base dimension or of period closes the current total.
			return !baseDimensionMatched || !isPeriodMatched;
		} else {
			return false;
		}
	}

	@Override
	protected List<SubLedgerRow> outputWhenFinished() {
		List<SubLedgerRow> res = new LinkedList<>(super.outputWhenFinished());
		SubLedgerRow current = super.getCurrent();
		if (current != null) {
			// Each leftover period gets a total that copies the last total's dimension columns, so
			// periods without rows still appear.
			while (hasNextPeriodToWork()) {
				res.add(doCreateProduct(current));
			}
		}
		return res;
	}

	@Override
	public SubLedgerRow createNextProduct(SubLedgerRow current, SubLedgerRow nextDetailRow) {
		String rowType = nextDetailRow.getString("rowtype");
		if ("1".equals(rowType) || "2".equals(rowType)) {
			if (current == null) {
				return doCreateProduct(nextDetailRow);
			} else {
				boolean baseDimensionMatch = super.isBaseDimensionMatched(current, nextDetailRow);
				// When the dimension changes but periods remain, the next total is made from
				// current for the old dimension, filling its remaining periods before the new
				// dimension starts.
				SubLedgerRow rowToCopy = !baseDimensionMatch && hasNextPeriodToWork() ? current : nextDetailRow;
				return doCreateProduct(rowToCopy);
			}
		} else {
			return null;
		}
	}

	private SubLedgerRow doCreateProduct(SubLedgerRow rowToCopy) {
		// A spent iterator is rebuilt for the row's org; null is returned if bd_period has no id
		// in that range.
		if (!hasNextPeriodToWork()) {
			resetWorkPeriod(rowToCopy);
			if (!hasNextPeriodToWork()) {
				return null;
			}
		}
		SubLedgerRow newCurrent = new SubLedgerRow("4");
		this.getDimensionColumns().forEach(column -> newCurrent.setValue(super.rowMeta.getFieldIndex(column), rowToCopy.get(column)));
		this.getCopyFields().forEach(column -> newCurrent.setValue(super.rowMeta.getFieldIndex(column), rowToCopy.get(column)));
		Long nextWorkPeriod = getNextWorkPeriod();
		newCurrent.setValue(super.rowMeta.getFieldIndex("period"), nextWorkPeriod);
		newCurrent.setValue(super.rowMeta.getFieldIndex("bookeddate"), context.getPeriodFromCache(nextWorkPeriod).getDate("enddate"));
		newCurrent.setValue(super.rowMeta.getFieldIndex("desc"), ResManager.loadKDString("本期合计", "AbstractSummaryWorker_2", GLApp.instance.reportModule()));
		return newCurrent;
	}

	private boolean hasNextPeriodToWork() {
		return this.periodIDItr != null && this.periodIDItr.hasNext();
	}

	private void resetWorkPeriod(SubLedgerRow rowToCopy) {
		QFilter beginF = new QFilter("id", ">=", context.getStartPeriod(rowToCopy.getLong("org")));
		QFilter endF = new QFilter("id", "<=", context.getEndPeriod());
		// Example: a start period of 101 and an end period of 103 yield the bd_period ids from 101
		// to 103 in ascending order, e.g. 101, 102, 103.
		this.periodIDItr = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[] {beginF, endF}, "id asc", -1)
			.stream().map(Long.class::cast)
			.iterator();
	}

	private Long getNextWorkPeriod() {
		return this.periodIDItr.next();
	}
}
