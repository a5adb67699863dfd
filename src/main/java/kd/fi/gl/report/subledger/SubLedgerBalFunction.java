/*
 * Turns one balance row into the subledger's opening-balance row and hands it to the collector
 * through collectBeginData. Values are copied from the selector's column indexes into the output
 * indexes. The end-balance columns come from the row's begin values when the row starts at the
 * report's start period, or from its end values when the row spans past it. Opening debit and
 * credit are the row's year-to-date amounts minus the current-period amounts.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

/**
 * description: 期初余额公式，用来取科目下期初数
 *
 */
public class SubLedgerBalFunction implements OutPutFunction {

    /**
     * 取数索引
     */
    protected ISelector selector;

    /**
     * 输出索引
     */
    protected SubLedgerOutPutIndex opIndex;

    /**
     * 结果集字段总数
     */
    private int fieldCount;

    /**
     * 开始期间
     */
    private long startPeriod;

    /**
     * Lets a subclass set its fields itself without going through the selector constructor.
     */
    SubLedgerBalFunction() {

    }

    /**
     * The report query's output index must be a SubLedgerOutPutIndex, and the result array is
     * sized to its row meta field count.
     */
    public SubLedgerBalFunction(ISelector selector) {
        this.selector = selector;
        IReportQuery reportQuery = selector.getReportQuery();
        opIndex = (SubLedgerOutPutIndex) reportQuery.getOutPutIndex();
        fieldCount = reportQuery.getRowMeta().getFieldCount();
        QueryParamRpt qpRpt = reportQuery.getQueryParam();
        startPeriod = qpRpt.getStartPeriod();
    }

    @Override
    public void output(Row row, ICollector collector) {
        Object[] result = getData(row);
        ((SubLedgerCollector) collector).collectBeginData(result);
    }

    protected Object[] getData(Row row) {
        // The selector must be a SubLedgerBalSelector for its begin, end and year index getters.
        SubLedgerBalSelector balSelector = (SubLedgerBalSelector) selector;
        Object[] result = new Object[fieldCount];
        // 科目
        result[opIndex.getAccountIndex()] = row.get(balSelector.getAccountIndex());
        // 币别
        if (opIndex.getCurrencyIndex() != -1) {
            result[opIndex.getCurrencyIndex()] = row.get(balSelector.getCurrencyIndex());
        }
        // 计量单位
        if (opIndex.getMeasureunitIndex() != -1) {
            result[opIndex.getMeasureunitIndex()] = row.get(balSelector.getMeasureunitIndex());
        }
        // The row is a balance record valid from its start period up to its end period.
        long ipStartPeriod = row.getLong(balSelector.getStartPeriodIndex());//select period 
        long ipEndPeriod = row.getLong(balSelector.getEndPeriodIndex());

        /**
         * 期初指标取值：
         * 1.起始期间等于开始期间时取期初数
         * 2.起始期间小于开始期间且结束期间大于开始期间时取期末数
         */
        int[] opEndIndexes = opIndex.getEndIndexesArr();
        int length = opEndIndexes.length;
        int[] beginIndexes = balSelector.getBeginIndexes();// beginlocal select start period beginlocal
        int[] endIndexes = balSelector.getEndIndexes();// endlocal select endperiod endlocal

        if (ipStartPeriod == startPeriod) {
            for (int i = 0; i < opEndIndexes.length; i++) {
                result[opEndIndexes[i]] = row.get(beginIndexes[i]);
            }
        } else if (ipStartPeriod < startPeriod && ipEndPeriod > startPeriod) {
            for (int i = 0; i < opEndIndexes.length; i++) {
                result[opEndIndexes[i]] = row.get(endIndexes[i]);
            }
        }

        /**
         * 使用年初和当期发生数相减计算'期初'
         */
        Object[] tempDebitValues = createArray(length);//当期发生数，默认为0
        Object[] tempCreditValues = createArray(length);
        int[] debitIndexes = balSelector.getDebitIndexes();//当期
        int[] creditIndexes = balSelector.getCreditIndexes();
        // Current-period amounts are subtracted only when the row belongs to the start period
        // itself.
        if (ipStartPeriod == startPeriod) {
            for (int i = 0; i < length; i++) {
                tempDebitValues[i] = row.get(debitIndexes[i]);
                tempCreditValues[i] = row.get(creditIndexes[i]);
            }
        }

        Object[] tempYearDebitValues = createArray(length);//select年初数据
        Object[] tempYearCreditValues = createArray(length);
        int[] yearDebitIndexes = balSelector.getYearDebitIndexes();//年初
        int[] yearCreditIndexes = balSelector.getYearCreditIndexes();
        // Integer division followed by multiplication rounds startPeriod down to a multiple of
        // GLUtil.YEAR_PERIOD_L.
        long yearFlag = startPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L;//开始期间所在年度的标志值

        // Year amounts are taken only when the row covers the start period and begins after that
        // rounded value.
        if (ipEndPeriod > startPeriod && ipStartPeriod <= startPeriod && ipStartPeriod > yearFlag) {
            for (int i = 0; i < length; i++) {
                tempYearDebitValues[i] = row.get(yearDebitIndexes[i]);
                tempYearCreditValues[i] = row.get(yearCreditIndexes[i]);
            }
        }

        int[] opDebitIndexes = opIndex.getDebitIndexes();//期初借方本币
        int[] opCreditIndexes = opIndex.getCreditIndexes();
        for (int i = 0; i < length; i++) {
            // For example, a year debit of 500 and a current debit of 120 give an opening debit of
            // 380.
            result[opDebitIndexes[i]] = RptUtil.subtract(tempYearDebitValues[i], tempDebitValues[i]);
            result[opCreditIndexes[i]] = RptUtil.subtract(tempYearCreditValues[i], tempCreditValues[i]);
        }
        // Marks the row as an opening row with period 0 and an empty booking date string.
        result[opIndex.getRowTypeIndex()] = "1";
        result[opIndex.getRowIndex()] = "1";
        result[opIndex.getPeriodIndex()] = 0L;
        result[opIndex.getBookDateStrIndex()] = "";
        return result;
    }

    /**
     * 创建一个默认0值的数组
     */
    protected BigDecimal[] createArray(int length) {
        BigDecimal[] result = new BigDecimal[length];
        for (int i = 0; i < length; i++) {
            result[i] = BigDecimal.ZERO;
        }
        return result;
    }
}
