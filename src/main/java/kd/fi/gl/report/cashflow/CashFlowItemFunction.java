/*
 * Maps cash flow item amount rows to item output rows for a cash flow query. The constructor
 * resolves input and output field positions and reads the query's period range and its from-init
 * flag. For each row with a non-zero item id, output fills amount and year amount depending on
 * that flag and the row's period span. It copies org and assgrp when the input has them and hands
 * the row to collector.collect.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;

/**
 * <p>现金流量项目MapFunction</p>
 *
 */
public class CashFlowItemFunction implements OutPutFunction {

    private int fieldCount;

    private int amountIndex;
    private int yearAmountIndex;
    private int cfitemIndex;
    private int orgIndex;
    private int assgrpIndex;
    private int periodIndex;
    private int endPeriodIndex;

    private int opAmountIndex;
    private int opYearAmountIndex;
    private int opCfitemIndex;
    private int opOrgIndex;
    private int opAssgrpIndex;

    private Map<Object,TreeNode> cfItemIdMap;
    /**
     * When set, output fills only the year amount and replaces the item id with its master id.
     * Otherwise it filters by period and keeps the row's raw item id.
     */
    private boolean queryFromInit;

    private long queryBeginPeriod;
    private long queryEndPeriod;

    /**
     * map function for aggregating cash flow item amounts
     *
     * @param inputRowMeta  inputRowMeta
     */
    public CashFlowItemFunction(RowMeta inputRowMeta,CollectorParam param, Map<Object,TreeNode> cfItemIdMap) {
        // 根据id作为key查询现金流量树id
        this.cfItemIdMap = cfItemIdMap;

        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();

        // 账簿开始期间
        this.queryBeginPeriod = qpRpt.getPeriodIdByQueryType();
        // 账簿结束期间
        this.queryEndPeriod  = qpRpt.getPeriodEndIdByQueryType();

        this.queryFromInit = qpRpt.isQueryFromInit();

        RowMeta outputRowMeta = param.getRowMeta();

        this.fieldCount = outputRowMeta.getFieldCount();
        // 输入的发生额信息
        this.amountIndex = inputRowMeta.getFieldIndex("amount", false);
        this.yearAmountIndex = inputRowMeta.getFieldIndex("yearamount", false);
        this.cfitemIndex = inputRowMeta.getFieldIndex("cfitem", false);
        this.orgIndex = inputRowMeta.getFieldIndex("orgid", false);
        this.assgrpIndex = inputRowMeta.getFieldIndex("assgrp", false);
        this.periodIndex = inputRowMeta.getFieldIndex("period", false);
        this.endPeriodIndex = inputRowMeta.getFieldIndex("endperiod", false);

        // 输出科目信息
        this.opAmountIndex = outputRowMeta.getFieldIndex("amount", false);
        this.opYearAmountIndex = outputRowMeta.getFieldIndex("yearamount", false);
        this.opCfitemIndex = outputRowMeta.getFieldIndex("cfitem", false);
        this.opOrgIndex = outputRowMeta.getFieldIndex("orgid", false);
        this.opAssgrpIndex = outputRowMeta.getFieldIndex("assgrp", false);
    }

    @Override
    public void output(Row row, ICollector collector) {

        // 剔除空的现金流量项目
        if (row.getLong(cfitemIndex) == 0) {
            return;
        }
        Object[] result = new Object[fieldCount];
        // Both amounts start at zero so that rows failing the period tests still emit numeric
        // zeros.
        result[this.opAmountIndex] = BigDecimal.ZERO;
        result[this.opYearAmountIndex] = BigDecimal.ZERO;

        if (queryFromInit) {
            // 从头开始查询，期初、期末余额无意义。
            result[this.opYearAmountIndex] = row.get(yearAmountIndex);
            // The item id must be present in cfItemIdMap here, because get is dereferenced without
            // a null check.
            result[this.opCfitemIndex] = cfItemIdMap.get(row.get(cfitemIndex)).getMasterId();
        } else {
            Long period = row.getLong(periodIndex);
            Long endPeriod = row.getLong(endPeriodIndex);
            // The period amount counts only for rows starting at or after the query begin period.
            if (period >= queryBeginPeriod) {
                result[this.opAmountIndex] = row.get(amountIndex);
            }
            // 取查询结束期间所在年度的本年发生额
            if (endPeriod > queryEndPeriod && period <= queryEndPeriod
                    && period > queryEndPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L) {
                // Uses the same year test as the balance function: endperiod after the query end,
                // period at or before it, and period above queryEndPeriod rounded down to a
                // multiple of GLUtil.YEAR_PERIOD_L.
                result[this.opYearAmountIndex] = row.get(yearAmountIndex);
            }
            result[this.opCfitemIndex] = row.get(cfitemIndex);
        }

        if (this.orgIndex != -1) {
            result[this.opOrgIndex] = row.get(orgIndex);
        }

        if (this.assgrpIndex != -1) {
            result[this.opAssgrpIndex] = row.get(assgrpIndex);
        }

        // Unlike the balance function, this output goes through the generic collector.
        collector.collect(result);
    }
}
