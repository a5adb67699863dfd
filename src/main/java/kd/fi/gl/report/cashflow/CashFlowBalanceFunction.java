/*
 * Turns account balance rows into cash, bank and cash-equivalent account figures for a cash flow
 * query. The constructor resolves field positions in the input row meta and the account output row
 * meta once, and reads the query's begin and end period ids. Each call to output looks up the
 * row's account in the account map and skips accounts that are not mapped or not flagged. It picks
 * the opening balance, closing balance and year amount by comparing the row's period span with the
 * query periods. The result goes to the collector's account sum schema, so the collector must be a
 * CashFlowCollector.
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
import kd.fi.gl.report.common.SumSchema;
import kd.fi.gl.util.GLUtil;

/**
 * <p>统计账套科目余额时的MapFunction</p>
 *
 */
public class CashFlowBalanceFunction implements OutPutFunction {

    /**
     * Length of every output array, taken from the account output row meta and not from the input
     * row.
     */
    private int fieldCount;

    /**
     * Keyed by the value read from the input "account" column; rows whose account has no entry
     * produce nothing.
     */
    private Map<Object, TreeNode> accMasterIdMap;

    private int accountIndex;
    private int beginlocalIndex;
    private int endlocalIndex;
    private int yeardebitlocalIndex;
    private int yearcreditlocalIndex;
    private int periodIndex;
    private int endPeriodIndex;

    private int opBeginlocalIndex;
    private int opEndlocalIndex;
    private int opYearlocalIndex;
    private int opIscashIndex;
    private int opIsbankIndex;
    private int opIscasheqIndex;

    /**
     * Period ids that each row's "period" and "endperiod" values are compared against numerically
     * in output.
     */
    private long queryBeginPeriod;
    private long queryEndPeriod;
    /**
     * map function for aggre debit credit amout of each account
     *
     * @param inputRowMeta  inputRowMeta
     */
    public CashFlowBalanceFunction(RowMeta inputRowMeta, CollectorParam param, Map<Object, TreeNode> accMasterIdMap, RowMeta outPutAccountRowMeta) {
        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
        // 账簿开始期间
        this.queryBeginPeriod = qpRpt.getPeriodIdByQueryType();
        // 账簿结束期间
        this.queryEndPeriod  = qpRpt.getPeriodEndIdByQueryType();

        this.fieldCount = outPutAccountRowMeta.getFieldCount();

        this.accMasterIdMap = accMasterIdMap;
        // 输入的发生额信息
        this.accountIndex = inputRowMeta.getFieldIndex("account");
        this.beginlocalIndex = inputRowMeta.getFieldIndex("beginlocal");
        this.endlocalIndex = inputRowMeta.getFieldIndex("endlocal");
        this.yeardebitlocalIndex = inputRowMeta.getFieldIndex("yeardebitlocal");
        this.yearcreditlocalIndex = inputRowMeta.getFieldIndex("yearcreditlocal");
        this.periodIndex = inputRowMeta.getFieldIndex("period");
        this.endPeriodIndex = inputRowMeta.getFieldIndex("endperiod");
        // 输出科目信息
        this.opBeginlocalIndex = outPutAccountRowMeta.getFieldIndex("beginlocal");
        this.opEndlocalIndex = outPutAccountRowMeta.getFieldIndex("endlocal");
        this.opYearlocalIndex = outPutAccountRowMeta.getFieldIndex("yearlocal");
        this.opIscashIndex = outPutAccountRowMeta.getFieldIndex("iscash");
        this.opIsbankIndex = outPutAccountRowMeta.getFieldIndex("isbank");
        this.opIscasheqIndex = outPutAccountRowMeta.getFieldIndex("iscasheq");
    }

    @Override
    public void output(Row row, ICollector collector) {
        Long acc = row.getLong(accountIndex);
        TreeNode node = accMasterIdMap.get(acc);

        // 不在科目映射中的数据直接跳过
        if (node == null) {
            return;
        }

        // The casts unbox directly, so each mapped node must carry non-null iscash, isbank and
        // iscasheq values.
        boolean isCash = (Boolean) node.getPropValue("iscash");
        boolean isBank = (Boolean)node.getPropValue("isbank");
        boolean isCashEq = (Boolean)node.getPropValue("iscasheq");

        // 只收集关心的几类科目
        if (isCash || isBank || isCashEq) {
            CashFlowCollector cashFlowCollector = (CashFlowCollector) collector;
            SumSchema accountSumSchema = cashFlowCollector.getAccountSumSchema();
            Object[] result = new Object[fieldCount];

            result[this.opBeginlocalIndex] = BigDecimal.ZERO;
            result[this.opEndlocalIndex] = BigDecimal.ZERO;
            result[this.opYearlocalIndex] = BigDecimal.ZERO;

            // 余额方向
            String dc = (String) node.getPropValue("dc");
            // The balance direction is stored as a numeric string and used as a sign factor; a
            // value that is not numeric makes the BigDecimal constructor throw.
            BigDecimal dcd = new BigDecimal(dc);

            // 期初余额、期末余额及本年发生额
            BigDecimal beginLocal = row.getBigDecimal(beginlocalIndex).multiply(dcd);//期初
            BigDecimal endLocal = row.getBigDecimal(endlocalIndex).multiply(dcd);// 期末
            // The year amount is year debit minus year credit, signed by direction: debit 300,
            // credit 100, dc "-1" gives -200.
            BigDecimal yearLocal = row.getBigDecimal(yeardebitlocalIndex).subtract(row.getBigDecimal(yearcreditlocalIndex)).multiply(dcd);

            Long period = row.getLong(periodIndex);
            Long endPeriod = row.getLong(endPeriodIndex);

            // A row starting exactly at the query begin period supplies its own opening balance. A
            // row that starts earlier but ends after the begin period supplies its closing balance
            // instead: with period 10, endperiod 20 and a query begin of 15, beginlocal takes
            // endLocal. All other rows leave zero.
            if (period.longValue() == queryBeginPeriod) {
                result[this.opBeginlocalIndex] = beginLocal;
            } else if (period < queryBeginPeriod && endPeriod.compareTo(queryBeginPeriod) > 0) {
                result[this.opBeginlocalIndex] = endLocal;
            }

            // A row whose span contains the query end period, with endperiod strictly after it,
            // supplies the closing balance.
            if (period <= queryEndPeriod && endPeriod.compareTo(queryEndPeriod) > 0) {
                result[this.opEndlocalIndex] = endLocal;
            }

            // 取查询结束期间所在年度的本年发生额
            if (endPeriod.compareTo(queryEndPeriod) > 0 && period <= queryEndPeriod
                    && period > queryEndPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L) {
                // The third test keeps only rows whose period is above queryEndPeriod rounded down
                // by integer division to a multiple of GLUtil.YEAR_PERIOD_L. Rows with a period at
                // or below that floor keep a zero year amount.
                result[this.opYearlocalIndex] = yearLocal;
            }


            result[this.opIscashIndex] = isCash;
            result[this.opIsbankIndex] = isBank;
            result[this.opIscasheqIndex] = isCashEq;

            // Data goes to the leaf data schema of the account sum schema rather than through
            // collector.collect.
            accountSumSchema.getLeafDataSchema().outPutData(result);
        }
    }
}
