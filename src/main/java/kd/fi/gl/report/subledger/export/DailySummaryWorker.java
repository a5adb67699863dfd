/*
 * Builds daily total rows of type "3" from detail rows of type "2": each detail row either starts
 * a running total or is added into it by consumeGoods. A total is written out when the next row is
 * a period total of type "4", or a detail row with another booked date. The worker runs only when
 * the state chart asks for daily totals.
 */
package kd.fi.gl.report.subledger.export;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

public class DailySummaryWorker extends SubLedgerSummaryWorker {

	@Override
	public void consumeGoods(SubLedgerRow current, SubLedgerRow nextDetailRow) {
		current.setValue(debitLocalIndex, current.getBigDecimal(debitLocalIndex).add(nextDetailRow.getBigDecimal(debitLocalIndex)));
		current.setValue(creditLocalIndex, current.getBigDecimal(creditLocalIndex).add(nextDetailRow.getBigDecimal(creditLocalIndex)));
		// Foreign amounts are summed only when both columns exist; an index of -1 means the column
		// is missing. Quantities are summed only when isShowQtySum is set.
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
	public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
		return super.needConsumeNext(currentProduct, nextGoods) && "2".equals(nextGoods.getString("rowtype"));
	}

	@Override
	public SubLedgerRow createNextProduct(SubLedgerRow currentProduct, SubLedgerRow nextDetailRow) {
		// Rows other than detail rows never open a daily total.
		return "2".equals(nextDetailRow.getString("rowtype")) ? doCreateProduct(nextDetailRow) : null;
	}

	private SubLedgerRow doCreateProduct(SubLedgerRow rowToCopy) {
		SubLedgerRow newCurrent = new SubLedgerRow("3");
		this.getDimensionColumns().forEach(column -> newCurrent.setValue(super.rowMeta.getFieldIndex(column), rowToCopy.get(column)));
		this.getCopyFields().forEach(column -> newCurrent.setValue(super.rowMeta.getFieldIndex(column), rowToCopy.get(column)));

		// Period and booked date are copied from the detail row itself, so the total carries the
		// day it sums.
		newCurrent.setValue(super.rowMeta.getFieldIndex("period"), rowToCopy.get(super.rowMeta.getFieldIndex("period")));
		newCurrent.setValue(super.rowMeta.getFieldIndex("bookeddate"), rowToCopy.get(super.rowMeta.getFieldIndex("bookeddate")));
		newCurrent.setValue(super.rowMeta.getFieldIndex("desc"), ResManager.loadKDString("本日合计", "AbstractSummaryWorker_1", GLApp.instance.reportModule()));
		return newCurrent;
	}

	/*
	 * 下一行为本期合计行时输出；下一行为明细行且记账日期与当前日合计不同时输出
	 */
	@Override
	public boolean needOutputCurrent(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
		if (currentProduct == null) {
			return false;
		} else {
			String rowType = nextGoods.getString("rowtype");
			if ("4".equals(rowType)) {
				return true;
			} else if ("2".equals(rowType)) {
				// Example: with a total for the 5th, a detail row on the 5th returns false and is
				// summed, while a detail row on the 6th returns true and closes the 5th's total.
				return currentProduct.getDate("bookeddate").compareTo(nextGoods.getDate("bookeddate")) != 0;
			} else {
				return false;
			}
		}
	}

	@Override
	public boolean isEnable() {
		return super.context.getStateChart().showDailySummary();
	}

}
