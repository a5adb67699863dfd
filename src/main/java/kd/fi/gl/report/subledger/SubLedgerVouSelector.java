/*
 * Builds the voucher entry query behind the subledger report: the select string with column
 * aliases, the filter array, and the column positions that the output function uses to read result
 * rows. The constructor's order matters. initSel fills queryField. initQFilters reads the shared
 * query parameters, may rewrite their start and end periods, and stores an account id map on the
 * report query. initIndexes then resolves every position from queryField. getDataSet runs the
 * query with the built filters unless the caller passes its own.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.auxi.AuxSubLedgerVouSelector;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;

public class SubLedgerVouSelector implements ISelector {
	private static final Log LOG = LogFactory.getLog(SubLedgerVouSelector.class);
	protected QueryParamRpt qpRpt;
	protected String selField;
	/**
	 * Output column name of each selected column, in the same order as selField; it is filled by
	 * initSel and must exist before initIndexes runs.
	 */
	private List<String> queryField;
	protected QFilter[] qFilters;
	private SubLedgerReportQuery reportQuery;
	private SubLedgerVouFunction outPutFunction;
	/**
	 * Each index below is the position of a column name in queryField, or -1 from indexOf when
	 * that column was not selected for the current options.
	 */
	private int orgIndex;
	private int accountIndex;
	private int bookDateIndex;
	private int bizDateIndex;
	private int vouNoIndex;
	private int vouRateIndex;
	private int vouTypeIDIndex;
	private int descIndex;
	private int vouIdIndex;
	private int vouEntryIdIndex;
	private static final String FENTRY_ID = "fentryid";
	private int currencyIndex;
	private int assgrpIndex;
	private int measureunitIndex;
	private int entryDcIndex;
	/**
	 * One position per suffix in the report query's output types, e.g. types "local,for" give the
	 * positions of debitlocal and debitfor; a suffix with no selected column gives -1.
	 */
	private int[] debitIndexes;
	private int[] creditIndexes;
	private int debitQtyIndex;
	private int creditQtyIndex;
	private int debitPriceIndex;
	private int creditPriceIndex;
	private int periodIndex;
	private int seqIndex;

	private QFilter voucherFilter;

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

	public SubLedgerVouSelector(SubLedgerReportQuery reportQuery, QFilter voucherFilter) {
		this.voucherFilter = voucherFilter;
		this.reportQuery = reportQuery;
		this.qpRpt = reportQuery.getQueryParam();
		// initSel runs first, because initIndexes later looks every name up in the queryField it
		// fills.
		selField = initSel();
		qFilters = initQFilters();
		outPutFunction = new SubLedgerVouFunction(this);
		initIndexes();
	}

	private void initIndexes() {
		orgIndex = queryField.indexOf("org");
		accountIndex = queryField.indexOf("account");
		bookDateIndex = queryField.indexOf("bookeddate");
		bizDateIndex = queryField.indexOf("bizdate");
		vouNoIndex = queryField.indexOf("billno");
		vouRateIndex = queryField.indexOf("localrate");
		vouTypeIDIndex = queryField.indexOf("vchtype_id");
		descIndex = queryField.indexOf("edescription");
		vouIdIndex = queryField.indexOf("id");

		vouEntryIdIndex = queryField.indexOf(FENTRY_ID);

		currencyIndex = queryField.indexOf("currency");
		assgrpIndex = queryField.indexOf("assgrp");
		measureunitIndex = queryField.indexOf("measureunit");
		entryDcIndex = queryField.indexOf("entrydc");

		debitIndexes = setIndexes("debit");
		creditIndexes = setIndexes("credit");

		periodIndex = queryField.indexOf("period");
		seqIndex = queryField.indexOf("seq");

		debitQtyIndex = queryField.indexOf("debitqty");
		creditQtyIndex = queryField.indexOf("creditqty");
		debitPriceIndex = queryField.indexOf("debitprice");
		creditPriceIndex = queryField.indexOf("creditprice");
	}

	private int[] setIndexes(String flag) {
		// 记录列名的矩阵
		List<Integer> list = new ArrayList<>(4);
		// For flag "debit" and types "local,for", field is {debitlocal, debitfor}, and the result
		// holds their two positions in that order.
		String[] field = merge(flag);
		// 构造列名矩阵
		for (String s : field) {
			list.add(queryField.indexOf(s));
		}
		return list.stream().mapToInt(x -> x).toArray();
	}

	/**
	 * Pairs every comma-separated prefix with every comma-separated type, prefix first, so "debit"
	 * with types "local,for" yields debitlocal then debitfor.
	 */
	private String[] merge(String prefix) {
		List<String> list = new ArrayList<>();
		for (String pre : prefix.split(",")) {
			for (String suf : reportQuery.getOutPutIndex().getTypes().split(",")) {
				list.add(pre + suf);
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Returns the comma-separated select string and, as a side effect, rebuilds queryField from
	 * the aliases.
	 */
	private String initSel() {
		// 拼接查询参数
		List<String> sel = new ArrayList<>(16);
		sel.add("id");
		sel.add("billno");
		// Each entry is "path alias", or a bare field name that serves as its own name.
		sel.add(String.join("", "entries", ".", "localrate", " ", "localrate"));
		sel.add("vouchertype vchtype_id");
		sel.add("bookeddate");
		sel.add("bizdate");
		sel.add("period");
		sel.add(String.join("", "entries", ".", "id", " ", FENTRY_ID));
		sel.add(String.join("", "entries", ".", "edescription", " ", "edescription"));
		sel.add(String.join("", "entries", ".", "account", " ", "account"));
		sel.add("org");
		if (qpRpt.isQueryCurrency())
			sel.add(String.join("", "entries", ".", "currency", " ", "currency"));
		if (qpRpt.isShowAssist())
			sel.add(String.join("", "entries", ".", "assgrp", " ", "assgrp"));
		if (qpRpt.isShowQty())
			sel.add(String.join("", "entries", ".", "measureunit", " ", "measureunit"));
		sel.add(String.join("", "entries", ".", "debitlocal", " ", "debitlocal"));
		sel.add(String.join("", "entries", ".", "creditlocal", " ", "creditlocal"));

		if (qpRpt.isQueryCurrency()) {
			sel.add(String.join("", "entries", ".", "debitori", " ", "debitfor"));
			sel.add(String.join("", "entries", ".", "creditori", " ", "creditfor"));
		}
		sel.add(String.join("", "entries", ".", "entrydc", " ", "entrydc"));
		if (qpRpt.isShowQty()) {
			// The same entry quantity is selected under two aliases so that separate debit and
			// credit quantity columns exist; price below works the same way.
			sel.add(String.join("", "entries", ".", "quantity", " ", "debitqty"));
			sel.add(String.join("", "entries", ".", "quantity", " ", "creditqty"));
		}
		if (qpRpt.isShowPrice()) {
			sel.add(String.join("", "entries", ".", "price", " ", "debitprice"));
			sel.add(String.join("", "entries", ".", "price", " ", "creditprice"));
		}
		sel.add(String.join("", "entries", ".", "seq", " ", "seq"));
		queryField = new ArrayList<>();
		for (String s : sel) {
			// A bare name such as "org" is kept as is; "vouchertype vchtype_id" contributes
			// vchtype_id.
			String[] split = s.split(" ");
			if (split.length == 1) {
				queryField.add(split[0]);
			} else {
				queryField.add(split[1]);
			}
		}
		// List.toString gives "[id, billno, ...]"; removing the brackets leaves "id, billno, ..."
		// as the select string.
		return sel.toString().replace("[", "").replace("]", "");
	}

	private QFilter[] initQFilters() {
		// 拼接过滤字段
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
		list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
		int searchType = qpRpt.getSearchType();
		// 按日期查询
		if (searchType == 2) {
			Date startDate = qpRpt.getStartDate();
			Date endDate = qpRpt.getEndDate();
			QFBuilder periodFilterBuilder = new QFBuilder("periodtype", "=", qpRpt.getPeriodType());

			// Overlap test: a period from Jan 1 to Jan 31 is kept for a range from Jan 20 to Feb
			// 10, because it begins before the range ends and ends after it starts.
			periodFilterBuilder.add("begindate", "<=", endDate);
			periodFilterBuilder.add("enddate", ">=", startDate);
			List<Long> periodPkValueList = QueryServiceHelper
					.queryPrimaryKeys("bd_period", periodFilterBuilder.toArray(), null, -1).stream().map(x -> (Long) x)
					.collect(Collectors.toList());

			// If no period overlaps, the period condition matches no voucher, and the start and end
			// periods keep their previous values.
			list.add(new QFilter("period", "in", periodPkValueList));
			if (!periodPkValueList.isEmpty()) {
				// The smallest and largest matching period ids become the start and end period on
				// the shared query parameters, which other readers of qpRpt then see.
				qpRpt.setStartPeriod(Collections.min(periodPkValueList));
				qpRpt.setEndPeriod(Collections.max(periodPkValueList));
			}
		} else {
			list.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
			list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
		}
		list.add(new QFilter("billstatus", "in", new String[] { "B", "C" }));
		if (qpRpt.isSubstractPL()) {
			list.add(new QFilter("sourcetype", "!=", "1"));
		}

		// Looks up every account id whose master id is a key of the report query's master id map,
		// and keeps an id to master id map so that result rows can be traced back to their master
		// account.
		QFilter facct = new QFilter("masterid", "in", reportQuery.getMasterIdMap().keySet());
		Map<Long, Long> acctID2MIDMap = QueryServiceHelper.query("bd_accountview", "id, masterid", new QFilter[]{facct})
				.stream().collect(Collectors.toMap(acctDyo -> acctDyo.getLong("id"), acctDyo -> acctDyo.getLong("masterid")));
		reportQuery.setAcctID2MIDMap(acctID2MIDMap);
		Set<Long> accIds = acctID2MIDMap.keySet();

		if (this instanceof AuxSubLedgerVouSelector) {
			// accIds is a live view of the map's key set, so retainAll also removes those entries
			// from the map already stored on the report query.
			accIds.retainAll(qpRpt.getFilterAccIds());
		}

		list.add(new QFilter("entries.account", "in", accIds));
		// Only a single chosen currency adds this filter; synchronized or all-currency queries
		// keep every entry currency.
		if (!(qpRpt.isSynCurrency() || qpRpt.isAllCurrency())) {
			// 若为方案币别，则在单据行查询中可以查出来本币，
			// 然后计算一个做为方案币别的集合中即可
			// 若查询条件为单个则需要过滤掉其他的币别
			list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
		}
		// The caller's extra voucher filter, if given, is appended last.
		if (voucherFilter != null) {
			list.add(voucherFilter);
		}
		return list.toArray(new QFilter[0]);
	}

	@Override
	public List<String> getQueryFields() {
		return queryField;
	}

	@Override
	public QFilter[] getQFilters() {
		return qFilters;
	}

	@Override
	public SubLedgerReportQuery getReportQuery() {
		return reportQuery;
	}

	@Override
	public DataSet getDataSet(QFilter[] filter) {
		// A null argument means the filters built in the constructor are used, both in the log
		// line and in the query.
		LOG.info("report query filter as: " + StringUtils.join(filter == null ? qFilters : filter));
		return VoucherQueryUtils.queryDataSet(selField, filter == null ? qFilters : filter,
				null, -1);
	}

	@Override
	public OutPutFunction getOutPutFunction() {
		return outPutFunction;
	}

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

	public int getVouIdIndex() {
		return vouIdIndex;
	}

	public int getVouEntryIdIndex() {
		return vouEntryIdIndex;
	}

	public int getCurrencyIndex() {
		return currencyIndex;
	}

	public int getAssgrpIndex() {
		return assgrpIndex;
	}

	public int getMeasureunitIndex() {
		return measureunitIndex;
	}

	public int getEntryDCIndex() {
		return entryDcIndex;
	}

	public int[] getDebitIndexes() {
		return debitIndexes;
	}

	public int[] getCreditIndexes() {
		return creditIndexes;
	}

	public int getPeriodIndex() {
		return periodIndex;
	}

	public int getSeqIndex() {
		return seqIndex;
	}

	public int getOrgIndex() {
		return orgIndex;
	}

	/**
	 * Replaces the output function that getOutPutFunction returns, e.g. for a caller that needs a
	 * different row builder.
	 */
	public void setOutPutFunction(SubLedgerVouFunction outPutFunction) {
		this.outPutFunction = outPutFunction;
	}

	public int getVouTypeIDIndex() {
		return vouTypeIDIndex;
	}
}
