/*
 * Adds year-to-date cumulative rows (rowtype "5", described as 本年累计) to the sub-ledger stream by
 * overriding SubLedgerSummaryWorker callbacks. needConsumeNext accepts only rowtype 4 or 5 rows,
 * and consumeGoods adds their local, foreign and quantity debits and credits into the current
 * product. needOutputCurrent ends a product when the base dimension or the period changes, and
 * createNextProduct starts the next one from six running totals. beforeOutputCurrentProduct
 * refreshes those totals from the finished product. It clears them when needOutputCurrent has just
 * flagged a dimension change, so needOutputCurrent must run first.
 */
package kd.fi.gl.report.subledger.export;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

public class YearBalanceSummaryWorker extends SubLedgerSummaryWorker {

    /**
     * Running totals carried from one output product into the next, so each period's row starts
     * from the year's sum so far. They are cleared at period number 1 and when the base dimension
     * changes.
     */
    private BigDecimal debitLocal = BigDecimal.ZERO;
    private BigDecimal creditLocal = BigDecimal.ZERO;
    private BigDecimal debitFor = BigDecimal.ZERO;
    private BigDecimal creditFor = BigDecimal.ZERO;
    private BigDecimal debitQty = BigDecimal.ZERO;
    private BigDecimal creditQty = BigDecimal.ZERO;

    @Override
    public boolean needThrowNextGoods(SubLedgerRow goods) {
        // Returns true only for rows that are already of type 5.
        return "5".equals(goods.getString("rowtype"));
    }

    /**
     * Set by needOutputCurrent, then read and cleared by beforeOutputCurrentProduct.
     */
    private boolean isBaseDimensionChanged = false;
    @Override
    protected void beforeOutputCurrentProduct(SubLedgerRow current) {
        super.beforeOutputCurrentProduct(current);
        // Captures the finished product's totals as the starting point for the next product. For
        // example, if period 3's row holds 300 local debit, period 4's row starts at 300 and then
        // adds period 4's rows.
        debitLocal = current.getBigDecimal(debitLocalIndex);
        creditLocal = current.getBigDecimal(creditLocalIndex);
        // An index of -1 means the foreign-currency columns are absent, and both indices are
        // needed before those amounts are read.
        if (debitForIndex != -1 && creditForIndex != -1) {
            debitFor = current.getBigDecimal(debitForIndex);
            creditFor = current.getBigDecimal(creditForIndex);
        }
        if (isShowQtySum) {
            debitQty = current.getBigDecimal(debitQtyIndex);
            creditQty = current.getBigDecimal(creditQtyIndex);
        }

        // 如果是开始连续计算年初的基准维度，需要清零
        if (isBaseDimensionChanged) {
            debitLocal = BigDecimal.ZERO;
            creditLocal = BigDecimal.ZERO;
            debitFor = BigDecimal.ZERO;
            creditFor = BigDecimal.ZERO;
            debitQty = BigDecimal.ZERO;
            creditQty = BigDecimal.ZERO;
            isBaseDimensionChanged = false;
        }
    }


    @Override
    public void consumeGoods(SubLedgerRow current, SubLedgerRow nextGoods) {
        // Adds the row's amounts into the current product in place. Both values must be non-null
        // BigDecimals.
        current.setValue(debitLocalIndex, current.getBigDecimal(debitLocalIndex)
            .add(nextGoods.getBigDecimal(debitLocalIndex)));
        current.setValue(creditLocalIndex, current.getBigDecimal(creditLocalIndex)
            .add(nextGoods.getBigDecimal(creditLocalIndex)));
        if (debitForIndex != -1 && creditForIndex != -1) {
            current.setValue(debitForIndex, current.getBigDecimal(debitForIndex)
                .add(nextGoods.getBigDecimal(debitForIndex)));
            current.setValue(creditForIndex, current.getBigDecimal(creditForIndex)
                .add(nextGoods.getBigDecimal(creditForIndex)));
        }
        if (isShowQtySum) {
            current.setValue(debitQtyIndex, current.getBigDecimal(debitQtyIndex)
                .add(nextGoods.getBigDecimal(debitQtyIndex)));
            current.setValue(creditQtyIndex, current.getBigDecimal(creditQtyIndex)
                .add(nextGoods.getBigDecimal(creditQtyIndex)));
        }
    }

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        // Beyond the base class check, only balance-type rows of type 4 or 5 are merged; voucher
        // rows (type 2) are not.
        return super.needConsumeNext(currentProduct, nextGoods)
            && ("4".equals(nextGoods.getString("rowtype")) || "5".equals(nextGoods.getString("rowtype")));
    }

    @Override
    public boolean needOutputCurrent(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        // 找不到可以合并的，直接返回false
        if (currentProduct == null) {
            return false;
        }
        // 维度改变了，需要先输出
        isBaseDimensionChanged = !isBaseDimensionMatched(currentProduct, nextGoods);
        // 期间变化了，也需要输出
        boolean isPeriodMatched = Objects.equals(currentProduct.get("period").toString(),
            nextGoods.get("period").toString());
        // 其他情况直接尝试合并
        return isBaseDimensionChanged || !isPeriodMatched;
    }

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow current, SubLedgerRow nextGoods) {
        String rowType = nextGoods.getString("rowtype");
        // Rows other than type 4 or 5 start no cumulative product.
        if (!"4".equals(rowType) && !"5".equals(rowType)) {
            return null;
        }
        Long periodID = nextGoods.getLong("period");
        DynamicObject nextPeriod = context.getPeriodFromCache(periodID);
        // 如果是会计（自然）年初，需要清零
        if (nextPeriod.getInt("periodnumber") == 1) {
            debitLocal = BigDecimal.ZERO;
            creditLocal = BigDecimal.ZERO;
            debitFor = BigDecimal.ZERO;
            creditFor = BigDecimal.ZERO;
            debitQty = BigDecimal.ZERO;
            creditQty = BigDecimal.ZERO;
        }
        SubLedgerRow newCurrent = new SubLedgerRow("5");
        // Dimension and copy columns come from the incoming row, so the cumulative row sorts and
        // groups with it.
        getDimensionColumns().forEach(column ->
            newCurrent.setValue(rowMeta.getFieldIndex(column), nextGoods.get(column)));
        getCopyFields().forEach(column ->
            newCurrent.setValue(rowMeta.getFieldIndex(column), nextGoods.get(column)));
        newCurrent.setValue(rowMeta.getFieldIndex("period"), periodID);
        // The cumulative row is dated at its period's end date.
        newCurrent.setValue(rowMeta.getFieldIndex("bookeddate"),
            nextPeriod.getDate("enddate"));
        newCurrent.setValue(rowMeta.getFieldIndex("desc"),
            ResManager.loadKDString("本年累计", "AbstractSummaryWorker_3", GLApp.instance.reportModule()));
        newCurrent.setValue(debitLocalIndex, debitLocal);
        newCurrent.setValue(creditLocalIndex, creditLocal);
        if (debitForIndex != -1 && creditForIndex != -1) {
            newCurrent.setValue(debitForIndex, debitFor);
            newCurrent.setValue(creditForIndex, creditFor);
        }
        if (isShowQtySum) {
            newCurrent.setValue(debitQtyIndex, debitQty);
            newCurrent.setValue(creditQtyIndex, creditQty);
        }
        // The direction is always set to "1" on cumulative rows.
        newCurrent.setValue(rowMeta.getFieldIndex("dc"), "1");
        return newCurrent;
    }
}
