/*
 * Converts each voucher entry row, read at the column positions of a SubLedgerVouSelector, into an
 * output row laid out by the report query's SubLedgerOutPutIndex, and hands it to the collector.
 * The report query supplies the shared pieces: the row meta size, the account map and the
 * voucher-type cache. An optional column is written only when its output index is not -1.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import kd.bos.algo.Row;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;

public class SubLedgerVouFunction implements OutPutFunction {
    protected SubLedgerVouSelector selector;
    protected SubLedgerOutPutIndex opIndex;
    private int fieldCount;
    private DateFormat dFormat;
    private QueryParamRpt qpRpt;
    private final SubLedgerReportQuery reportQuery;

    /**
     * Field count and output index are read once here, so later changes to the query's row meta or
     * output index are not seen by this function.
     */
    public SubLedgerVouFunction(SubLedgerVouSelector selector) {
        this.selector = selector;
        this.reportQuery = selector.getReportQuery();
        this.qpRpt = this.reportQuery.getQueryParam();
        this.fieldCount = this.reportQuery.getRowMeta().getFieldCount();
        this.opIndex = this.reportQuery.getOutPutIndex();
        // Formats bookeddatestr as a four-digit year, two-digit month and two-digit day joined by
        // hyphens.
        this.dFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public void output(Row row, ICollector collector) {
        Object[] result = this.getData(row);
        collector.collect(result);
    }

    protected Object[] getData(Row row) {
        // Sized from the row meta so every output column exists. Columns not filled below stay
        // null.
        Object[] result = new Object[this.fieldCount];
        result[this.opIndex.getPeriodIndex()] = row.get(this.selector.getPeriodIndex());
        // The account id is replaced by its value in the account map, and an id missing from the
        // map leaves the column null. If the map was never set, this line throws
        // NullPointerException.
        result[this.opIndex.getAccountIndex()] = this.reportQuery.getAcctID2MIDMap().get(row.getLong(this.selector.getAccountIndex()));
        result[this.opIndex.getBookDateIndex()] = row.get(this.selector.getBookDateIndex());
        result[this.opIndex.getBookDateStrIndex()] = this.dFormat.format(row.get(this.selector.getBookDateIndex()));
        result[this.opIndex.getBizDateIndex()] = row.get(this.selector.getBizDateIndex());
        // The voucher type is fetched twice through the shared cache, and getUnchecked loads it on
        // a cache miss.
        result[this.opIndex.getVtNoIndex()] = this.reportQuery.getVchTypeCache().getUnchecked(row.getLong(this.selector.getVouTypeIDIndex())).getString("number");
        String vtName = this.reportQuery.getVchTypeCache().getUnchecked(row.getLong(this.selector.getVouTypeIDIndex())).getString("name");
        // The displayed voucher number is the type name followed by the raw number: a name X and a
        // number 0001 give X0001. The raw number alone goes to the no column near the end of this
        // method.
        result[this.opIndex.getVouNoIndex()] = vtName + row.getString(this.selector.getVouNoIndex());
        result[this.opIndex.getVouRateIndex()] = row.get(this.selector.getVouRateIndex());
        result[this.opIndex.getDescIndex()] = row.get(this.selector.getDescIndex());
        result[this.opIndex.getVouIdIndex()] = row.get(this.selector.getVouIdIndex());
        result[this.opIndex.getVouEntryIdIndex()] = row.get(this.selector.getVouEntryIdIndex());
        if (this.opIndex.getCurrencyIndex() != -1) {
            result[this.opIndex.getCurrencyIndex()] = row.get(this.selector.getCurrencyIndex());
        }

        if (this.opIndex.getAssgrpIndex() != -1) {
            result[this.opIndex.getAssgrpIndex()] = row.get(this.selector.getAssgrpIndex());
        }

        if (this.opIndex.getMeasureunitIndex() != -1) {
            result[this.opIndex.getMeasureunitIndex()] = row.get(this.selector.getMeasureunitIndex());
        }

        int[] opDebitIndexes = this.opIndex.getDebitIndexes();
        int[] opCreditIndexes = this.opIndex.getCreditIndexes();
        int[] opEndIndexes = this.opIndex.getEndIndexesArr();
        // The debit and credit arrays are paired by position, so the i-th output index receives
        // the i-th selector column.
        this.copyValue(result, row, opDebitIndexes, this.selector.getDebitIndexes());
        this.copyValue(result, row, opCreditIndexes, this.selector.getCreditIndexes());
        // Quantity and price go only to the entry's own side. An entrydc of "1" fills the debit
        // side and zeroes the credit side. Any other value, including null, fills the credit side
        // and zeroes the debit side.
        if (this.qpRpt.isShowQty()) {
            String entrydc = row.getString(this.selector.getEntryDCIndex());
            if ("1".equals(entrydc)) {
                result[this.opIndex.getDebitQtyIndex()] = row.getBigDecimal(this.selector.getDebitQtyIndex());
                result[this.opIndex.getCreditQtyIndex()] = BigDecimal.ZERO;
                int creditPriceIndex = this.opIndex.getCreditPriceIndex();
                // Each branch checks the index of the opposite price column, so having one price
                // index is taken to mean both price columns exist.
                if (creditPriceIndex != -1) {
                    result[creditPriceIndex] = BigDecimal.ZERO;
                    result[this.opIndex.getDebitPriceIndex()] = row.getBigDecimal(this.selector.getDebitPriceIndex());
                }
            } else {
                result[this.opIndex.getDebitQtyIndex()] = BigDecimal.ZERO;
                result[this.opIndex.getCreditQtyIndex()] = row.getBigDecimal(this.selector.getCreditQtyIndex());
                int debitPriceIndex = this.opIndex.getDebitPriceIndex();
                if (debitPriceIndex != -1) {
                    result[this.opIndex.getCreditPriceIndex()] = row.getBigDecimal(this.selector.getCreditPriceIndex());
                    result[debitPriceIndex] = BigDecimal.ZERO;
                }
            }
        }

        // Runs after the quantity branch, so each end value is debit minus credit as finally
        // stored, matched by position. For example, debit 100 and credit 30 give 70.
        for(int i = 0; i < opEndIndexes.length; ++i) {
            result[opEndIndexes[i]] = RptUtil.subtract(result[opDebitIndexes[i]], result[opCreditIndexes[i]]);
        }

        int accountSeqIndex = this.opIndex.getAccountSeqIndex();
        if (accountSeqIndex != -1) {
            result[accountSeqIndex] = row.get(this.selector.getSeqIndex());
        }

        // Entry rows are tagged "2" in rowtype and rowindex, which are grouping columns in the
        // schemas built by SubLedgerReportQuery.
        result[this.opIndex.getRowTypeIndex()] = "2";
        result[this.opIndex.getRowIndex()] = "2";
        result[this.opIndex.getNoIndex()] = row.get(this.selector.getVouNoIndex());
        result[this.opIndex.getEntryDcIndex()] = row.get(this.selector.getEntryDCIndex());
        return result;
    }

    /**
     * Copies pairwise up to the length of opIndexes, so ipIndexes must be at least that long, or
     * this throws ArrayIndexOutOfBoundsException.
     */
    private void copyValue(Object[] result, Row row, int[] opIndexes, int[] ipIndexes) {
        for(int i = 0; i < opIndexes.length; ++i) {
            result[opIndexes[i]] = row.get(ipIndexes[i]);
        }

    }
}
