/*
 * Works out, from the report's RowMeta and query parameters, where each output column of the
 * subsidiary ledger sits, and derives the grouping and sort keys. The constructor sets types
 * through initTypes before initIndexes runs, because setIndexes and merge build the debit, credit
 * and end index arrays from that suffix string. initIndexes then builds grpIndexes and calls
 * initOrderByIndex last, which needs every index already set. When report-currency amounts are
 * shown, each rpt amount column is also mapped to its local counterpart. Getters expose the
 * results, and setters can replace the grouping and sort keys afterwards.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.auxi.AuxSubLedgerOutPutIndex;
import kd.fi.gl.report.common.OutPutIndex;

public class SubLedgerOutPutIndex implements OutPutIndex {

	private int accountIndex;
	private int bookDateIndex;
	private int bookDateStrIndex;
	private int bizDateIndex;
	private int vouNoIndex;
	private int vouRateIndex;
	private int descIndex;
	private int rowTypeIndex;
	private int rowIndex;
	private int vouIdIndex;
	private int vouEntryIdIndex;
	/**
	 * Column name used to look up the voucher entry id index.
	 */
	private static final String VOUENTRY_ID = "fentryid";
	private int currencyIndex;
	private int assgrpIndex;
	private int measureunitIndex;
	private int opAccountIndex;
	private int opAssgrpIndex;
	private int accountSeqIndex;

	/**
	 * Each array has one entry per suffix in types, in the same order, so position i means the
	 * same amount type in all three; types "local,for" gives debitlocal and debitfor.
	 */
	private int[] debitIndexes;
	private int[] creditIndexes;
	private int[] endIndexes;
	private int debitQtyIndex;
	private int creditQtyIndex;
	private int debitPriceIndex;
	private int creditPriceIndex;
	private int vtNoIndex;
	private int noIndex;
	private int entryDcIndex;
	/**
	 * Keyed by the rpt column index, with the matching local column index as the value; it stays
	 * empty unless isShowRpt is set.
	 */
	private Map<Integer, Integer> rptLocalIndexMap;
	private int periodIndex;

	// 金额分组统计按照科目+币别
	private int[] grpIndexes;
	/**
	 * Each entry is "columnIndex|direction", where direction is 1 for ascending, -1 for descending
	 * or "dc" for entry direction.
	 */
	private List<String> orderIndexes;
	/**
	 * Comma-separated amount suffixes; it always starts with "local".
	 */
	private String types;

	private RowMeta rowMeta;
	private QueryParamRpt qpRpt;

	/**
	 * Sort entry rows from the query; when this is null or empty, initOrderByIndex falls back to a
	 * fixed default order.
	 */
	private List<Object> sort;
	private static final String SORTCOMBO = "sortcombo";
	private static final String FIELDCOMBO = "fieldcombo";
	private int nozeroIndex;

	public SubLedgerOutPutIndex(SubLedgerReportQuery reportQuery) {
		qpRpt = reportQuery.getQueryParam();
		// Must run before initIndexes, since setIndexes reads types through merge.
		types = initTypes(qpRpt);
		rowMeta = reportQuery.getRowMeta();
		sort = reportQuery.getSortEntry();
		initIndexes();

		/*
		 * 原位汇本
		 * rptLocalIndexMap记录每笔业务中，所输出的原币只块内字段 与对应到输出的本位币字块内字段 的
		 * 映射关系，只在原位汇本时才有存在的意义
		 */
		rptLocalIndexMap = new HashMap<>();
		if (qpRpt.isShowRpt()) {
			// "#" is replaced by rpt and by local, so "debit#" maps the debitrpt index to the
			// debitlocal index.
			String[] split = "debit#,credit#,end#".split(",");
			for (String s : split) {
				int rptIndex = rowMeta.getFieldIndex(s.replace("#", "rpt"));
				int localIndex = rowMeta.getFieldIndex(s.replace("#", "local"));
				rptLocalIndexMap.put(rptIndex, localIndex);
			}
		}
	}

	private void initIndexes() {
		this.accountIndex = this.rowMeta.getFieldIndex("account");
		this.bookDateIndex = this.rowMeta.getFieldIndex("bookeddate");
		this.bookDateStrIndex = this.rowMeta.getFieldIndex("bookeddatestr");
		this.bizDateIndex = this.rowMeta.getFieldIndex("bizdate");
		this.vouNoIndex = this.rowMeta.getFieldIndex("voucherno");
		this.vouRateIndex = this.rowMeta.getFieldIndex("localrate");
		this.descIndex = this.rowMeta.getFieldIndex("desc"); // 摘要
		this.rowTypeIndex = this.rowMeta.getFieldIndex("rowtype");// 1表示期初行，2表示数据行
		this.rowIndex = this.rowMeta.getFieldIndex("rowindex"); // 序号列
		this.vouIdIndex = this.rowMeta.getFieldIndex("voucherid");
		this.vouEntryIdIndex = this.rowMeta.getFieldIndex(VOUENTRY_ID);
		this.noIndex = this.rowMeta.getFieldIndex("billno");
		this.vtNoIndex = this.rowMeta.getFieldIndex("vtnumber");

		// The form with false is used for optional columns; callers compare the result with -1
		// before using it.
		this.currencyIndex = this.rowMeta.getFieldIndex("currency", false);
		this.assgrpIndex = this.rowMeta.getFieldIndex("assgrp", false);
		this.measureunitIndex = this.rowMeta.getFieldIndex("measureunit", false);

		this.accountSeqIndex = this.rowMeta.getFieldIndex("accountseq", false);
		this.opAccountIndex = this.rowMeta.getFieldIndex("opaccount", false);
		this.opAssgrpIndex = this.rowMeta.getFieldIndex("opassgrp", false);

		this.debitQtyIndex = this.rowMeta.getFieldIndex("debitqty", false);
		this.creditQtyIndex = this.rowMeta.getFieldIndex("creditqty", false);

		this.debitPriceIndex = this.rowMeta.getFieldIndex("debitprice", false);
		this.creditPriceIndex = this.rowMeta.getFieldIndex("creditprice", false);

		// All three arrays come from the same types string, so SubLedgerPLVouFunction can pair
		// them by position to compute end from debit and credit.
		this.debitIndexes = setIndexes("debit");
		this.creditIndexes = setIndexes("credit");
		this.endIndexes = setIndexes("end");
		this.entryDcIndex = this.rowMeta.getFieldIndex("entrydc");
		this.periodIndex = this.rowMeta.getFieldIndex("period");

		List<Integer> grpList = new ArrayList<>();
		// Example: export-all with a currency column and no quantity sum gives [accountIndex,
		// currencyIndex].
		if (qpRpt.isExportAll()) {
			grpList.add(this.accountIndex);
		}
		if (currencyIndex != -1) {
			grpList.add(this.currencyIndex);
		}
		if (qpRpt.isShowSumQty()) {
			grpList.add(this.measureunitIndex);
		}

		this.nozeroIndex = this.rowMeta.getFieldIndex("nozero", false);
		this.grpIndexes = grpList.stream().mapToInt(x -> x).toArray();

		initOrderByIndex();
	}

	/**
	 * 在原始查询数据中 排序，保证查询出的列表是排序好的
	 */
	private void initOrderByIndex() {
		//1为正序 -1为倒序
		orderIndexes = new ArrayList<>(10);
		// The leading keys match the grouping columns, but here measure unit comes before
		// currency, unlike in grpIndexes.
		if (qpRpt.isExportAll()) {
			orderIndexes.add(accountIndex + "|1");
		}
		if (qpRpt.isShowSumQty()) {
			orderIndexes.add(measureunitIndex + "|1");
		}
		if (currencyIndex != -1) {
			orderIndexes.add(currencyIndex + "|1");
		}
		// Period is always a key, after the grouping columns and before any user-chosen keys.
		orderIndexes.add(periodIndex + "|1");
		if (this.sort != null && !this.sort.isEmpty()) {
			for (Object obj : sort) {
				DynamicObject sortentry = (DynamicObject) obj;
				String field = sortentry.getString(FIELDCOMBO);
				String sortDesc = sortentry.getString(SORTCOMBO);
				// Any value other than "desc" sorts ascending.
				int sortSign = sortDesc.equals("desc") ? -1 : 1;
				// Field values that match no case add no key.
				switch (field) {
				// Bill number is tied-broken by ascending account sequence.
				case "billno":
					// 表体 才有 第一序时分录 第二再按照账户排序
					if (!orderIndexes.contains(this.rowTypeIndex + "|1")) {
						orderIndexes.add(this.rowTypeIndex + "|1");
					}
					orderIndexes.add(this.noIndex + "|" + sortSign);
					orderIndexes.add(this.accountSeqIndex + "|1");
					break;
				case "bookdate":
					// Unlike the other cases, row index comes first and row type comes after the
					// date, and it is added without a duplicate check.
					orderIndexes.add(this.rowIndex + "|1");
					orderIndexes.add(this.bookDateStrIndex + "|" + sortSign);
					orderIndexes.add(this.rowTypeIndex + "|1");
					break;
				case "typenumber":
					if (!orderIndexes.contains(this.rowTypeIndex + "|1")) {
						orderIndexes.add(this.rowTypeIndex + "|1");
					}
					orderIndexes.add(this.vtNoIndex + "|" + sortSign);
					break;
				case "bizdate":
					if (!orderIndexes.contains(this.rowTypeIndex + "|1")) {
						orderIndexes.add(this.rowTypeIndex + "|1");
					}
					orderIndexes.add(this.bizDateIndex + "|" + sortSign);
					break;
				case "dc":
					if (!orderIndexes.contains(this.rowTypeIndex + "|1")) {
						orderIndexes.add(this.rowTypeIndex + "|1");
					}
					// The "dc" marker replaces a numeric sign, so the chosen sortcombo value is
					// not used for this field.
					orderIndexes.add(this.entryDcIndex + "|dc");
					break;
				}
			}
		} else {
			// Default order when no sort entries exist: booked date text, row type, voucher type
			// number, bill number, account sequence, all ascending.
			orderIndexes.add(this.bookDateStrIndex + "|1");
			orderIndexes.add(this.rowTypeIndex + "|1");
			orderIndexes.add(this.vtNoIndex + "|1");
			orderIndexes.add(this.noIndex + "|1");
			orderIndexes.add(this.accountSeqIndex + "|1");
		}
	}

	/**
	 * Example: currency queried, quantity and price shown, no quantity sum, not the aux subclass
	 * gives "local,for,price".
	 */
	private String initTypes(QueryParamRpt qpRpt) {
		StringBuilder sb = new StringBuilder();
		sb.append("local");
		if (qpRpt.isQueryCurrency()) {
			sb.append(",for");
		}
		// && binds tighter than ||, so qty is added when the quantity sum is shown, or when this
		// is an AuxSubLedgerOutPutIndex and quantities are shown.
		if (qpRpt.isShowSumQty() || this instanceof AuxSubLedgerOutPutIndex && qpRpt.isShowQty()) {
			sb.append(",qty");
		}
		if (qpRpt.isShowQty() && qpRpt.isShowPrice()) {
			sb.append(",price");
		}
		return sb.toString();
	}

	/**
	 * Field names come from merge in order and are looked up with the one-argument form, so every
	 * merged column is expected in RowMeta.
	 */
	private int[] setIndexes(String flag) {
		List<Integer> list = new ArrayList<>(8);
		for (String field : merge(flag)) {
			list.add(this.rowMeta.getFieldIndex(field));
		}
		return list.stream().mapToInt(x -> x).toArray();
	}

	/**
	 * 将 flag(前缀)与 type(后缀)拼接成字段名称，如debit + local
	 * 
	 */
	private String[] merge(String prefix) {
		List<String> list = new ArrayList<>();
		// Output is prefix-major: "end" with types "local,for" yields endlocal, then endfor.
		for (String pre : prefix.split(",")) {
			for (String suf : types.split(",")) {
				list.add(pre + suf);
			}
		}
		return list.toArray(new String[0]);
	}

	@Override
	public int getAccountIndex() {
		return accountIndex;
	}

	public int getBookDateIndex() {
		return bookDateIndex;
	}

	public int getBizDateIndex() {
		return bizDateIndex;
	}

	public int getVouNoIndex() {
		return vouNoIndex;
	}

	public int getVouRateIndex() {
		return vouRateIndex;
	}

	public int getDescIndex() {
		return descIndex;
	}

	public int getRowTypeIndex() {
		return this.rowTypeIndex;
	}

	public int getRowIndex() {
		return this.rowIndex;
	}

	public int getVouIdIndex() {
		return vouIdIndex;
	}

	public int getVouEntryIdIndex() {
		return vouEntryIdIndex;
	}

	@Override
	public int getCurrencyIndex() {
		return currencyIndex;
	}

	@Override
	public int getAssgrpIndex() {
		return assgrpIndex;
	}

	@Override
	public int getMeasureunitIndex() {
		return measureunitIndex;
	}

	public int[] getDebitIndexes() {
		return debitIndexes;
	}

	public int[] getCreditIndexes() {
		return creditIndexes;
	}

	public int[] getEndIndexesArr() {
		return endIndexes;
	}

	public int getPeriodIndex() {
		return periodIndex;
	}

	public String getTypes() {
		return types;
	}

	public int[] getGrpIndexes() {
		return grpIndexes;
	}

	public int getBookDateStrIndex() {
		return bookDateStrIndex;
	}

	public Map<Integer, Integer> getRptLocalIndexMap() {
		return rptLocalIndexMap;
	}

	public int getAccountSeqIndex() {
		return accountSeqIndex;
	}

	public int getOpAccountIndex() {
		return opAccountIndex;
	}

	public int getOpAssgrpIndex() {
		return opAssgrpIndex;
	}

	public int getDebitQtyIndex() {
		return debitQtyIndex;
	}

	public int getCreditQtyIndex() {
		return creditQtyIndex;
	}

	public int getDebitPriceIndex() {
		return debitPriceIndex;
	}

	public int getCreditPriceIndex() {
		return creditPriceIndex;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	/**
	 * Replaces the array built in initIndexes.
	 */
	public void setGrpIndexes(int[] grpIndexes) {
		this.grpIndexes = grpIndexes;
	}

	public int getVtNoIndex() {
		return vtNoIndex;
	}

	public int getNoIndex() {
		return noIndex;
	}

	/**
	 * Returns the list itself, so a caller's changes affect this object.
	 */
	public List<String> getOrderIndexes() {
		return orderIndexes;
	}

	public void setOrderIndexes(List<String> orderIndexes) {
		this.orderIndexes = orderIndexes;
	}

	public int getEntryDcIndex() {
		return entryDcIndex;
	}

	public int getNozeroIndex() {
		return nozeroIndex;
	}
}
