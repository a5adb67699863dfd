/*
 * Turns one voucher row read through a SubLedgerPLVouSelector into an output row laid out by the
 * report's SubLedgerOutPutIndex, and passes it to the collector's collectPLVoucher. getData copies
 * each input column to its output slot and fills optional columns only where they exist. It then
 * zeroes quantity and price on the side opposite the entry direction and derives each end amount
 * as debit minus credit. Finally it marks the row as a data row.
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

public class SubLedgerPLVouFunction implements OutPutFunction {

	protected SubLedgerPLVouSelector selector;
	protected SubLedgerOutPutIndex opIndex;
	/**
	 * Width of every output array; slots not filled stay null.
	 */
	private int fieldCount;
	private DateFormat dFormat;
	private QueryParamRpt qpRpt;
	private final SubLedgerReportQuery reportQuery;

	public SubLedgerPLVouFunction(SubLedgerPLVouSelector selector) {
		this.selector = selector;
		this.reportQuery = selector.getReportQuery();
		this.qpRpt = this.reportQuery.getQueryParam();
		this.fieldCount = this.reportQuery.getRowMeta().getFieldCount();
		this.opIndex = this.reportQuery.getOutPutIndex();
		this.dFormat = new SimpleDateFormat("yyyy-MM-dd"); // 日期就不需要时分秒了
	}

	@Override
	public void output(Row row, ICollector collector) {
		// The collector must be a SubLedgerCollector, because it is cast before collectPLVoucher
		// is called.
		Object[] result = getData(row);
		((SubLedgerCollector) collector).collectPLVoucher(result);
	}

	protected Object[] getData(Row row) {

		Object[] result = new Object[fieldCount];
		result[this.opIndex.getPeriodIndex()] = row.get(selector.getPeriodIndex());
		// The account id is translated through getAcctID2MIDMap; an id missing from the map leaves
		// the column null.
		result[this.opIndex.getAccountIndex()] = this.reportQuery.getAcctID2MIDMap().get(row.getLong(selector.getAccountIndex()));
		result[this.opIndex.getBookDateIndex()] = row.get(selector.getBookDateIndex());
		// Formats the same booked date as day-only text, which is the booked-date sort key used by
		// SubLedgerOutPutIndex.
		result[this.opIndex.getBookDateStrIndex()] = this.dFormat.format(row.get(selector.getBookDateIndex()));
		result[this.opIndex.getBizDateIndex()] = row.get(selector.getBizDateIndex());
		// The voucher type is fetched from the cache by id twice: its number fills the type column
		// and its name prefixes the voucher number.
		result[this.opIndex.getVtNoIndex()] = this.reportQuery.getVchTypeCache()
				.getUnchecked(row.getLong(selector.getVouTypeIndex())).getString("number");
		String vtName = this.reportQuery.getVchTypeCache().getUnchecked(row.getLong(selector.getVouTypeIndex())).getString("name");
		// 凭证字+凭证号两部分
		result[this.opIndex.getVouNoIndex()] = vtName + row.getString(selector.getVouNoIndex());
		result[this.opIndex.getDescIndex()] = row.get(selector.getDescIndex());
		result[this.opIndex.getVouIdIndex()] = row.get(selector.getVouIdIndex());
		result[this.opIndex.getVouEntryIdIndex()] = row.get(selector.getVouEntryIdIndex());

		// -1 means the column is absent from RowMeta, so that value is dropped.
		if (this.opIndex.getCurrencyIndex() != -1) {
			result[this.opIndex.getCurrencyIndex()] = row.get(selector.getCurrencyIndex());
		}
		if (this.opIndex.getAssgrpIndex() != -1) {
			result[this.opIndex.getAssgrpIndex()] = row.get(selector.getAssgrpIndex());
		}
		if (this.opIndex.getMeasureunitIndex() != -1) {
			result[this.opIndex.getMeasureunitIndex()] = row.get(selector.getMeasureunitIndex());
		}

		// 金额
		int[] opDebitIndexes = this.opIndex.getDebitIndexes();
		int[] opCreditIndexes = this.opIndex.getCreditIndexes();
		int[] opEndIndexes = this.opIndex.getEndIndexesArr();
		// copyValue pairs output and selector arrays by position, so both must list amount types
		// in the same order.
		copyValue(result, row, opDebitIndexes, selector.getDebitIndexes());
		copyValue(result, row, opCreditIndexes, selector.getCreditIndexes());
		// 如果勾选数量，那么只有借或贷有数量(价)
		if (this.qpRpt.isShowQty()) {
			// entrydc "1" keeps the debit side; any other value, including null, zeroes the debit
			// quantity and price instead.
			String entrydc = row.getString(selector.getEntryDCIndex());
			if ("1".equals(entrydc)) {
				// 数量置空。
				result[this.opIndex.getCreditQtyIndex()] = BigDecimal.ZERO;
				// 单价列可能不存在
				int creditPriceIndex = this.opIndex.getCreditPriceIndex();
				if (creditPriceIndex != -1) {
					result[creditPriceIndex] = BigDecimal.ZERO;
				}
			} else {
				// 贷方有数量，借方没数量
				result[this.opIndex.getDebitQtyIndex()] = BigDecimal.ZERO;
				// 单价列可能不存在
				int debitPriceIndex = this.opIndex.getDebitPriceIndex();
				if (debitPriceIndex != -1) {
					result[debitPriceIndex] = BigDecimal.ZERO;
				}
			}
		}

		// 计算期末
		for (int i = 0; i < opEndIndexes.length; i++) {
			// Runs after the zeroing, so a credit entry of 30 with zero debit gives an end value
			// of -30 at the same position, via RptUtil.subtract.
			result[opEndIndexes[i]] = RptUtil.subtract(result[opDebitIndexes[i]], result[opCreditIndexes[i]]);
		}
		// 序号列
		int accountSeqIndex = this.opIndex.getAccountSeqIndex();
		if (accountSeqIndex != -1) {
			result[accountSeqIndex] = row.get(selector.getSeqIndex());
		}

		// 2 表示数据行
		result[this.opIndex.getRowTypeIndex()] = "2";
		// Row index also gets "2", the same marker as row type.
		result[this.opIndex.getRowIndex()] = "2";

		return result;
	}

	private void copyValue(Object[] result, Row row, int[] opIndexes, int[] ipIndexes) {
		// The loop length is taken from the output array, so the input array must be at least as
		// long.
		for (int i = 0; i < opIndexes.length; i++) {
			result[opIndexes[i]] = row.get(ipIndexes[i]);
		}
	}

}
