/*
 * Builds the opening-balance row from a balance-log entry rather than from a balance record. Each
 * entry's debit and credit are signed by its operation. Entries before the start period add debit
 * minus credit to the end columns, and the ones after the year boundary also add their debit and
 * credit. The row is passed to the collector through collectBeginData, as in the parent class.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.IReportQuery;
import kd.fi.gl.report.common.RptUtil;
import kd.fi.gl.util.GLUtil;

/**
 * description: 期初余额公式，用来取科目下期初数
 *
 */
public class SubLedgerBalLogFunction extends SubLedgerBalFunction {

    /**
     * Typed as the log selector so getData can reach getOperationIndex. It hides the inherited
     * field of the same name.
     */
    protected SubLedgerBalLogSelector selector;


    /**
     * 结果集字段总数
     */
    private int fieldCount;

    /**
     * 开始期间
     */
    private long startPeriod;

    /**
     * The implicit parent call is the no-argument constructor, so this class's own shadowing
     * fields are filled here.
     */
    public SubLedgerBalLogFunction(SubLedgerBalLogSelector selector) {
        this.selector = selector;
        IReportQuery reportQuery = selector.getReportQuery();
        opIndex = (SubLedgerOutPutIndex) reportQuery.getOutPutIndex();
        fieldCount = reportQuery.getRowMeta().getFieldCount();
        startPeriod = reportQuery.getQueryParam().getStartPeriod();
    }

    @Override
    public void output(Row row, ICollector collector) {
        Object[] result = getData(row);
        ((SubLedgerCollector) collector).collectBeginData(result);
    }

    @Override
    protected Object[] getData(Row row) {
        Object[] result = new Object[fieldCount];
        // 科目
        result[opIndex.getAccountIndex()] = row.get(selector.getAccountIndex());

        // 币别
        if (opIndex.getCurrencyIndex() != -1) {
            result[opIndex.getCurrencyIndex()] = row.get(selector.getCurrencyIndex());
        }
        // 计量单位
        if (opIndex.getMeasureunitIndex() != -1) {
            result[opIndex.getMeasureunitIndex()] = row.get(selector.getMeasureunitIndex());
        }

        int[] opDebitIndexes = opIndex.getDebitIndexes();//期初借方本币
        int[] opCreditIndexes = opIndex.getCreditIndexes();
        int[] opEndIndexes = opIndex.getEndIndexesArr();
        int[] debitIndexes = selector.getDebitIndexes();//借方本币：分录提交时借方发生额，分录撤销时借方-发生额
        int[] creditIndexes = selector.getCreditIndexes();

        long ipStartPeriod = row.getLong(selector.getStartPeriodIndex());

        long yearFlag = startPeriod / GLUtil.YEAR_PERIOD_L * GLUtil.YEAR_PERIOD_L;

        // 提交或启用取正数，其余操作取反
        String operation = row.getString(selector.getOperationIndex());
        // Only "submit" and "enable" count positive. For example, a debit of 100 under any other
        // operation becomes -100.
        BigDecimal flag = operation.equals("submit") || operation.equals("enable") ? new BigDecimal(1) : new BigDecimal(-1);
        for (int i = 0; i < opDebitIndexes.length; i++) {
            BigDecimal debitVal = flag.multiply(row.getBigDecimal(debitIndexes[i]));
            BigDecimal creditVal = flag.multiply(row.getBigDecimal(creditIndexes[i]));
            // 根据期间取值
            if (ipStartPeriod < startPeriod) {
                // For example, a debit of 100 and a credit of 30 give an end value of 70.
                result[opEndIndexes[i]] = RptUtil.subtract(debitVal, creditVal);
                // Debit and credit are filled only for entries after the start period's year
                // value.
                if (ipStartPeriod > yearFlag) {
                    result[opDebitIndexes[i]] = debitVal;
                    result[opCreditIndexes[i]] = creditVal;
                }
            }
        }


        // Marks the row as an opening row with period 0 and an empty booking date string.
        result[opIndex.getRowTypeIndex()] = "1";
        result[opIndex.getRowIndex()] = "1";
        result[opIndex.getPeriodIndex()] = 0L;
        result[opIndex.getBookDateStrIndex()] = "";
        return result;
    }

}
