/*
 * Makes sure each dimension in the sorted row stream opens with an opening-balance row of type
 * "1". Real opening rows from the source are remembered, and a synthetic row is built for a
 * dimension that has none. currentDimensionBeginRow holds the latest opening row and is compared
 * with each incoming row.
 */
package kd.fi.gl.report.subledger.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

public class BeginBalanceWorker extends SubLedgerSummaryWorker {
	/**
	 * 当前维度的期初行；遇到真正的期初行、输出当前产品或新建期初合计行时都会更新 currentDimensionBeginRow
	 */
	private SubLedgerRow currentDimensionBeginRow;

	@Override
	public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
		return true;
	}

	@Override
	public void consumeGoods(SubLedgerRow current, SubLedgerRow nextDetailRow) {
		// 遇到真正的期初行时记下它
		if ("1".equals(nextDetailRow.getString(super.rowTypeIndex))) {
			this.currentDimensionBeginRow = nextDetailRow;
		}
	}

	@Override
	protected void beforeOutputCurrentProduct(SubLedgerRow current) {
		super.beforeOutputCurrentProduct(current);
		this.currentDimensionBeginRow = current;
	}

	@Override
	public SubLedgerRow createNextProduct(SubLedgerRow current, SubLedgerRow nextDetailRow) {
		// && binds before ||, so no row is made when the last opening row has the same base
		// dimensions as the incoming row, or when the incoming row is itself an opening row.
		if (currentDimensionBeginRow != null && isBaseDimensionMatched(currentDimensionBeginRow, nextDetailRow) || "1".equals(nextDetailRow.getString(rowTypeIndex))) {
			/*
			 * 1, 自己前面是期初行
			 * 2, nextDetailRow 是真正的期初行 这两种情况下都不生成新产品
			 */
			return null;
		}
		currentDimensionBeginRow = doCreateProduct(nextDetailRow);
		return currentDimensionBeginRow;
	}

	private SubLedgerRow doCreateProduct(SubLedgerRow rowToCopy) {
		SubLedgerRow newCurrent = new SubLedgerRow("1");
		this.getDimensionColumns().forEach(column -> newCurrent.setValue(super.rowMeta.getFieldIndex(column), rowToCopy.get(column)));
		this.getCopyFields().forEach(column -> newCurrent.setValue(super.rowMeta.getFieldIndex(column), rowToCopy.get(column)));
		// The synthetic row gets the org's start period, that period's end date as its booked
		// date, the localised opening-balance text and "0" in the dcIndex column.
		Long periodID = context.getStartPeriod(rowToCopy.getLong("org"));
		newCurrent.setValue(super.rowMeta.getFieldIndex("period"), periodID);
		DynamicObject periodDyo = context.getPeriodFromCache(periodID);
		newCurrent.setValue(super.rowMeta.getFieldIndex("bookeddate"), periodDyo.getDate("enddate"));
		newCurrent.setValue(super.rowMeta.getFieldIndex("desc"), ResManager.loadKDString("期初余额", "AbstractSummaryWorker_0", GLApp.instance.reportModule()));
		newCurrent.setValue(dcIndex, "0");
		return newCurrent;
	}
}
