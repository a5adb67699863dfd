/*
 * Builds the right-hand detail grid of an account check report for one selected row of
 * assistant-dimension values. The grid holds opening balance rows, voucher entry lines with their
 * check status, per-period totals and year-to-date totals, each carrying a running balance.
 * querySubsiDiaryRight drives the flow: assToAssgrp turns the selected values into assistant group
 * ids, queryVoucher and SubsiDiaryHelper.getBalance fetch entries and balances for those ids,
 * checkBoxFilter applies the display options, createBeginBalance builds opening rows, and
 * setGroupData merges everything and computes running sums with PreRowValue. Instance fields carry
 * state between the steps: currLocal holds the book's base currency, assTypeSel the selected
 * dimension names that addAssType puts in front of every select list, and currencyid the
 * currencies gathered by filterVoucher. Rows carry a rowtype code: 0 year-begin seed, 1 opening
 * balance, 2 voucher entry, 3 period total, 4 year-to-date total.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.subsidiary.SubsidiaryDetailQuery;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * Report data plugin: the framework calls query for the grid rows and getColumns for the column
 * list.
 */
public class ACAccountCheckRightQueryRpt extends AbstractReportListDataPlugin {

	private static final String startPeriod = "startperiod";
	private static final String endPeriod = "endperiod";
	private static final String account = "account";
	private static final String billStatus = "billstatus";
	/**
	 * Table whose rows link an assistant type and value (asstype, assval) to the assistant group
	 * id hg.
	 */
	private static final String assistDb = "gl_assist_bd";
	private static final String acctKey = "bd_accountview";
	private static final String startDate = "daterange_startdate";
	private static final String endDate = "daterange_enddate";
	private static final String bookeddate = "bookeddate";
	private static final String booktype = "booktype";
	/**
	 * Base currency id of the accounting book; it is set in querySubsiDiaryRight before
	 * queryVoucher and the select lists use it.
	 */
	private long currLocal = 0;
	/**
	 * Names of the flexible filter items in filter order; addAssType and addAssTypeCase put them
	 * in front of select lists and running-sum conditions.
	 */
	private List<String> assTypeSel = new ArrayList<>();
	/**
	 * Currencies of the current-account records collected by filterVoucher when only unverified
	 * vouchers are requested; querySubsiDiaryRight reads it after queryVoucher has run, so that
	 * call must come first.
	 */
	private Set<Object> currencyid = new HashSet<>();

	/**
	 * 查询数据，未选中左侧行时返回空数据集
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
		try {
			if (obj == null) {
				QFilter filter = new QFilter("id", "=", 0L);
				return QueryServiceHelper.queryDataSet(this.getClass() + ".query", "gl_voucher", "id",
						new QFilter[] { filter }, null);
			}
			return querySubsiDiaryRight(param, obj);
		} catch (Exception e) {
			throw new KDBizException(GLUtil.printError(e));
		}
	}

	private DataSet querySubsiDiaryRight(ReportQueryParam param, Object obj) {
		FilterInfo filterInfo = param.getFilter();
		// 过滤条件中的辅助核算
		for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
			String key = itemInfo.getPropName();
			// Order matters: this list fixes the column order of every select list later built
			// with addAssType.
			assTypeSel.add(key);
		}
		// The base currency comes from the book found by org and book type, and it is needed
		// before queryVoucher builds its currency column.
		AccountBookInfo book = AccSysUtil.getBookFromAccSys(filterInfo.getLong("org"), filterInfo.getLong(booktype));
		currLocal = book.getBaseCurrencyId();
		// Filled by assToAssgrp with the group ids that match the selected values; every later
		// query filters assgrp by this list.
		List<Long> assIds = new ArrayList<>(16);
		// 辅助核算维度 分为组合id，维度
		DataSet assTypeData = assToAssgrp(filterInfo, obj, assIds);
		// 按辅助核算组合查询日期范围内的凭证分录
		DataSet queryVoucher = queryVoucher(filterInfo, obj, assIds);
		// beginfor and beginqty are renamed to end columns, and the base-currency select further
		// down renames beginlocal to endlocal, so the balance rows end up holding the balance at
		// the start of the range.
		String balanceSel = "account.number accountnumber, currency currencycolumn,measureunit, debitfor debitfor, creditfor creditfor, debitlocal, creditlocal, beginfor endfor, beginlocal, endlocal, beginqty endqty, assgrp assgrpid";
		// 按辅助核算组合查询科目余额
		DataSet balanceData = SubsiDiaryHelper.getBalance(filterInfo, balanceSel, assIds);
		// 所有币别时，仅保留未核销往来涉及的币别
		if (!currencyid.isEmpty() && "allcurrency".equals(filterInfo.getString("currency"))) {
			// Turns the set's toString form, e.g. [1, 2], into (1, 2) for the in clause of the
			// filter expression.
			String currencyStr = currencyid.toString().replace("[", "(").replace("]", ")");
			balanceData = balanceData.filter("currencycolumn in " + currencyStr);
		}
		// With no entries in the range, only the summed local balance decides: rows of +200 and
		// -200 add up to 0, so the empty result is returned even though each row is non-zero.
		if (!queryVoucher.copy().hasNext()) {
			//若凭证无数据，并且期末余额为0，不显示数据
			BigDecimal endlocal = BigDecimal.ZERO;
			for (Iterator<Row> iterator = balanceData.copy().iterator(); iterator.hasNext();) {
				Row next = iterator.next();
				endlocal = endlocal.add(next.getBigDecimal("endlocal"));
			}
			if (endlocal.compareTo(BigDecimal.ZERO)==0) {
				QFilter filter = new QFilter("id", "=", 0L);
				return QueryServiceHelper.queryDataSet(this.getClass() + ".query", "gl_voucher", "id",
						new QFilter[] { filter }, null);
			}
		}
		// 获取初始期间
		DynamicObject prePeriod = GLUtil.getPreviousPeriod(filterInfo.getLong("startperiod"));
		long prePreiodId;
		int preYear;
		if (prePeriod != null) {//有凭证时取起始期间的前一期间，否则取起始期间
			if (queryVoucher.copy().hasNext()) {
				prePreiodId = prePeriod.getLong("id");
				preYear = prePeriod.getInt("periodyear");
			}else{
				prePeriod = filterInfo.getDynamicObject("startperiod");
				prePreiodId = prePeriod.getLong("id");
				preYear = prePeriod.getInt("periodyear");
			}
			
		} else {
			// No previous period: prePreiodId and preYear are passed on as 0, and the start period
			// is kept only for its end date.
			prePeriod = filterInfo.getDynamicObject("startperiod");
			prePreiodId = 0;
			preYear = 0;
		}
		String beginYearBalSel = "account.number accountnumber,account.dc dc,currency currencycolumn,measureunit,yeardebitfor yeardebitfor, yearcreditfor yearcreditfor, yeardebitlocal, yearcreditlocal, yeardebitqty, yearcreditqty, assgrp assgrpid";
		// 按组合查询上述期间的本年累计余额
		DataSet beginYearBal = SubsiDiaryHelper.getBalance(filterInfo, beginYearBalSel, assIds, prePreiodId,
				prePreiodId);
		// 查询上述期间结束日之后、起始日期之前的凭证发生额
		Date startD = filterInfo.getDate(startDate);
		Date endD = prePeriod.getDate("enddate");
		QFilter fperiod = new QFilter(bookeddate, "<", startD);
		// Without an end date only the upper bound on the booked date applies.
		if (endD != null) {
			fperiod.and(new QFilter(bookeddate, ">=", endD));
		}
		// Reuses the same period, status, org, book, group, account and currency conditions as the
		// main query, with the pre-start date window in place of the range.
		QFilter[] filterVoucher = filterVoucher(filterInfo, obj, fperiod, assIds);
		String select = "entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal,entries.creditlocal creditlocal, entries.assgrp assgrpid";
		DataSet voucherData = VoucherQueryUtils.queryDataSet(select, filterVoucher, null, -1);
		// Nets the pre-start local amounts per assistant group: debit 500 and credit 120 give
		// endlocal 380, which createBeginBalance adds to the opening.
		voucherData = voucherData.groupBy(new String[] { "assgrpid" }).sum("debitlocal").sum("creditlocal").finish();
		voucherData = voucherData.select(new String[] { "debitlocal - creditlocal endlocal", "assgrpid" });
		// The year is added as an expression, so setGroupData can tell whether the year-to-date
		// seed belongs to the same year as each period.
		beginYearBal = beginYearBal.addField(preYear + "", "periodyear");
		// 过滤条件中的checkbox
		List<DataSet> listDataSet = checkBoxFilter(filterInfo, queryVoucher, balanceData, beginYearBal);
		// checkBoxFilter hands the three sets back in the order they were passed in.
		queryVoucher = listDataSet.get(0);
		balanceData = listDataSet.get(1);
		beginYearBal = listDataSet.get(2);
		// 设置本位币
		balanceData = balanceData.select(new String[] { "accountnumber",
				isBaseCur(currLocal, "currencycolumn", filterInfo), "measureunit", "debitfor", "creditfor",
				"debitlocal", "creditlocal", "endfor", "beginlocal endlocal", "endqty", "assgrpid" });
		// Gives one row per period of the range; setGroupData needs it to emit a total row for
		// every period.
		DataSet periods = queryPeriod(filterInfo);
		// hg is only the join key; the remaining fields are the dimension-value columns copied
		// onto each row.
		List<String> assTypeFields= ReportUtils.getSetField(assTypeData);
		assTypeFields.remove("hg");
		// Each right join keeps every row of the joined set and attaches the dimension values of
		// its group; a group id absent from assTypeData gets null dimension values.
		queryVoucher = assTypeData.copy().join(queryVoucher.copy(), JoinType.RIGHT).on("hg", "assgrpid")
				.select(assTypeFields.toArray(new String[0]),
						ReportUtils.getSetField(queryVoucher).toArray(new String[0])).finish();
		balanceData = assTypeData.copy().join(balanceData, JoinType.RIGHT).on("hg", "assgrpid")
				.select(assTypeFields.toArray(new String[0]),
						ReportUtils.getSetField(balanceData).toArray(new String[0])).finish();
		beginYearBal = assTypeData.copy().join(beginYearBal, JoinType.RIGHT).on("hg", "assgrpid")
				.select(assTypeFields.toArray(new String[0]),
						ReportUtils.getSetField(beginYearBal).toArray(new String[0])).finish();
		voucherData = assTypeData.copy().join(voucherData, JoinType.RIGHT).on("hg", "assgrpid")
				.select(assTypeFields.toArray(new String[0]),
						ReportUtils.getSetField(voucherData).toArray(new String[0])).finish();
		// 期初行
		DataSet begin = createBeginBalance(balanceData, queryVoucher, voucherData,assTypeFields);
		// No balances and no entries: the balance set is returned as it is.
		if (begin == null) {
				return balanceData;
		}
		// 拼接合计年合计累计
		// queryVoucher作为处理原始数据
		// begin和beginYearBal作为初始数据
		DataSet result = setGroupData(queryVoucher, currLocal, begin, beginYearBal, filterInfo, periods);
		return result;
	}

	/**
	 * 查询日期范围内的凭证分录，并关联往来通知的核对状态
	 */
	private DataSet queryVoucher(FilterInfo filterInfo, Object obj, List<Long> assIds) {

		Date startD = filterInfo.getDate(startDate);
		Date endD = filterInfo.getDate(endDate);
		if (endD != null) {
			// Sets the hour to 23 and keeps the other time fields, so entries whose booked date
			// carries a time later that day still pass the <= bound.
			Calendar c = Calendar.getInstance();
			c.setTime(endD);
			c.set(Calendar.HOUR_OF_DAY, 23);
			endD = c.getTime();
		}
		QFilter fperiod = new QFilter(bookeddate, ">=", startD).and(new QFilter(bookeddate, "<=", endD));
		QFilter[] acctFilters = filterVoucher(filterInfo, obj, fperiod, assIds);
		String voucherSel = "id voucherid,entries.account.number accountnumber,bookeddate datefield,period,period.enddate enddate,period.periodyear periodyear,entries.currency currencycolumn,entries.measureunit measureunit,entries.account.dc dc,bizdate,vouchertype.name typename,billno,entries.edescription desc,entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.quantity quantity, entries.assgrp assgrpid, entries.id entryid";
		// Ordered by bill number; the select below shapes entries like balance rows: end amounts
		// start at 0.0 for the running sum, quantity goes to the debit or credit side depending on
		// which local amount is non-zero, and rowtype 2 marks entry lines.
		DataSet queryVoucher = VoucherQueryUtils.queryDataSet(voucherSel, acctFilters, "billno", -1);
		// 添加业务所需字段类型 行类型
				queryVoucher = queryVoucher
						.select(new String[] { isBaseCur(currLocal, "currencycolumn", filterInfo), "measureunit", currLocal + " " + "basecurrency", "enddate",
								"periodyear", "dc", "voucherid", "accountnumber", "period", "datefield", "bizdate",
								"typename+' '+billno vouchernumber", "desc", "debitfor", "creditfor", "0.0 endfor",
								"debitlocal", "creditlocal", "0.0 endlocal",
								"case when debitlocal!=0 then quantity else 0.0 end as debitqty",
								"case when creditlocal!=0 then quantity else 0.0 end as creditqty", "0.0 endqty",
								"assgrpid", "entryid" })
						.addField("2", "rowtype");

		Long booktype = filterInfo.getLong("booktype");
		// Stays null when the filter has no book type; check notices also need sending and
		// receiving org equal to the report org, the same date window and the account1 account.
		QFilter booktypeFilter = null;
		if (booktype != null) {
			booktypeFilter = new QFilter("booktype", "=", booktype);
		}
		QFilter[] qf = new QFilter[] { new QFilter("sendorg", "=", filterInfo.getLong("org")),
				new QFilter("org", "=", filterInfo.getLong("org")), fperiod,
				new QFilter("account", "=", filterInfo.getDynamicObject("account1").getPkValue()), booktypeFilter };
		DataSet queryACnotice = QueryServiceHelper.queryDataSet(this.getClass() + ".queryACnotice", "gl_acnotice",
				"voucher,voucherentry,checkstatus", qf, null);
		// Joined on both voucher id and entry id, so a notice attaches only to its own entry line;
		// entries without a notice get a null checkstatus.
		queryVoucher = queryVoucher.join(queryACnotice, JoinType.LEFT).on("voucherid", "voucher").on("entryid", "voucherentry")
				.select(ReportUtils.getSetField(queryVoucher).toArray(new String[0]), new String[] { "checkstatus" })
				.finish();
		return queryVoucher;
	}

	/**
	 * Builds one opening row (rowtype 1) per currency and dimension-value combination, or returns
	 * null when there are neither balances nor entries.
	 */
	private DataSet createBeginBalance(DataSet balanceData, DataSet queryVoucher, DataSet voucherData, List<String> assTypeFields) {
		DataSet begin = null;
		// 期初余额行的字段
		String[] fileds = new String[] { "currencycolumn", currLocal + " " + "basecurrency", "null enddate",
				"null periodyear", "'0' dc", "0L voucherid", "null period", "null datefield", "null bizdate",
				"null vouchernumber", String.format(ResManager.loadKDString("%1$s期初余额%2$s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report", new Object[0]), new Object[] { "'", "' desc" }), "0.0 debitfor", "0.0 creditfor", "0.0 endfor", "0.0 debitlocal",
				"0.0 creditlocal", "endlocal", "0.0 debitqty", "0.0 creditqty", "0.0 endqty" };
		// Entry rows are selected with resulSel, whose endlocal is the entry's 0.0 and whose dc is
		// fixed at '0', so they only add their keys; unionSel takes the balance amounts and
		// derives dc from the sign of endlocal.
		String[] resulSel = addAssType(fileds);
		String[] unionFiled = new String[] { "currencycolumn", currLocal + " " + "basecurrency", "null enddate",
				"null periodyear", "case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end as dc", "0L voucherid", "null period", "null datefield", "null bizdate",
				"null vouchernumber", String.format(ResManager.loadKDString("%1$s期初余额%2$s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report", new Object[0]), new Object[] { "'", "' desc" }), "0.0 debitfor", "0.0 creditfor",
				"endfor", "0.0 debitlocal", "0.0 creditlocal", "endlocal", "0.0 debitqty", "0.0 creditqty",
				"endqty" };
		String[] unionSel = addAssType(unionFiled);

		if (balanceData.copy().count("accountnumber", false) > 0) {
			// 与当前期凭证union，按币别分组求和
			if (queryVoucher.copy().count("accountnumber", false) > 0) {
				// The union and grouping give a currency that has entries but no balance row an
				// opening of 0: balances {currency 1: 300} plus entries in currencies 1 and 2
				// yield openings of 300 and 0.
				begin = queryVoucher.copy().select(resulSel);
				begin = begin.union(balanceData.copy().select(unionSel));
				begin = begin
						.groupBy(addAssType(new String[] { "currencycolumn" })).sum("endfor").sum("endlocal").sum("endqty")
						.finish().select(unionSel).addField("1", "rowtype");
			} else {
				begin = balanceData.copy().groupBy(addAssType(new String[] { "currencycolumn" })).sum("endfor")
						.sum("endlocal").sum("endqty").finish().select(unionSel).addField("1", "rowtype");
			}

		} else if (queryVoucher.copy().count("accountnumber", false) > 0) {
			// Entries only: each currency and dimension combination gets an opening row of 0 with
			// dc '0'.
			begin = queryVoucher.copy().groupBy(addAssType(new String[] { "currencycolumn" })).sum("endlocal").finish()
					.select(resulSel).addField("1", "rowtype");
		}
		
		// 有起始日期前的凭证发生额时，期初本位币余额加上该发生额，并据此重设方向
		if (voucherData.copy().hasNext() && begin!=null) {
			unionFiled = new String[] { "currencycolumn", currLocal + " " + "basecurrency", "null enddate",
					"null periodyear", "0L voucherid", "null period", "null datefield", "null bizdate",
					"null vouchernumber", String.format(ResManager.loadKDString("%1$s期初余额%2$s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report", new Object[0]), new Object[] { "'", "' desc" }), "0.0 debitfor", "0.0 creditfor",
					"endfor", "0.0 debitlocal", "0.0 creditlocal", "endlocal beginlocal", "0.0 debitqty", "0.0 creditqty",
					"endqty" };
			unionSel = addAssType(unionFiled);
			
			// The join uses the dimension-value columns only; prelocal stays null where a
			// combination has no pre-start amounts.
			JoinDataSet joinDataSet = begin.join(voucherData, JoinType.LEFT);
			for (String assType : assTypeFields) {
				joinDataSet = joinDataSet.on(assType, assType);
			}
			// endlocal is renamed beginlocal so the sum can be written back to endlocal: an
			// opening of 1000 with prelocal -200 gives 800 and dc '1', and -50 with prelocal 50
			// gives 0 and dc '0'.
			begin = joinDataSet.select(unionSel,
					new String[] { "endlocal prelocal"  }).finish()
					.addField("case when prelocal != null then beginlocal + prelocal else beginlocal end", "endlocal")
					.addField("1", "rowtype").addField("case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end ", "dc");
		}
		return begin;
	}

	private DataSet queryPeriod(FilterInfo filterInfo) {
		// Selects periods whose id lies between the start and end period ids and whose type
		// matches, ordered by end date.
		QFilter filter1 = new QFilter("id", ">=", filterInfo.getLong("startperiod"));
		QFilter filter2 = new QFilter("id", "<=", filterInfo.getLong("endperiod"));
		QFilter filter3 = new QFilter("periodtype", "=", filterInfo.getLong("periodtype"));

		DataSet periods = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period",
				"id period, enddate, periodyear", new QFilter[] { filter1, filter2, filter3 }, "enddate");
		return periods;
	}

	private List<DataSet> checkBoxFilter(FilterInfo filterInfo, DataSet queryVoucher, DataSet balanceData,
			DataSet beginYearBal) {
		// Without quantities, measureunit becomes 0L in all three sets, so the amounts of one
		// account and currency are not split by unit.
		if (!filterInfo.getBoolean("showqty")) {
			queryVoucher = queryVoucher.copy().select(new String[] { "currencycolumn", "0L measureunit", "basecurrency",
					"enddate", "periodyear", "dc", "voucherid", "accountnumber", "period", "datefield", "bizdate",
					"vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal", "endlocal",
					"debitqty", "creditqty", "endqty", "rowtype", "assgrpid", "checkstatus" });
			beginYearBal = beginYearBal.select(new String[] { "accountnumber", "dc", "currencycolumn", "0L measureunit", "periodyear",
					"yeardebitfor", "yearcreditfor", "yeardebitlocal", "yearcreditlocal", "yeardebitqty",
					"yearcreditqty", "assgrpid" });
			balanceData = balanceData.select(new String[] { "accountnumber", "currencycolumn", "0L measureunit",
					"debitfor", "creditfor", "debitlocal", "creditlocal", "endfor", "beginlocal", "endlocal", "endqty",
					"assgrpid" });
		}
		// Keeps only balance rows whose account, currency, unit and assistant group also appear
		// among the vouchers.
		if (filterInfo.getBoolean("noochide")) {

			// gfield yields currencycolumn; the distinct combinations of currency, group, account
			// and unit that have entries act as the list of allowed keys.
			String[] gFields = getGroupField("gfield");
			List<String> list = new ArrayList<>(5);
			Collections.addAll(list, gFields);
			list.add("assgrpid");
			Collections.addAll(list, "accountnumber", "measureunit");
			DataSet ochideSet = queryVoucher.copy().groupBy(list.toArray(new String[0])).finish();
			List<String> fields = ReportUtils.getSetField(balanceData);
			balanceData = ochideSet.join(balanceData, JoinType.INNER).on("accountnumber", "accountnumber")
					.on("currencycolumn", "currencycolumn").on("measureunit", "measureunit").on("assgrpid", "assgrpid")
					.select(fields.toArray(new String[0])).finish();
		}
		if (filterInfo.getBoolean("balancezerohide")) {
			// Without quantities every unit is already 0, so rows that differ only by unit merge
			// before the zero test: +50 under one unit and -50 under another sum to 0 and are
			// dropped.
			if (!filterInfo.getBoolean("showqty")) {
				balanceData = balanceData
						.groupBy(new String[] { "accountnumber", "currencycolumn", "measureunit", "assgrpid" }).sum("debitfor")
						.sum("creditfor").sum("debitlocal").sum("creditlocal").sum("endfor").sum("beginlocal")
						.sum("endlocal").sum("endqty").finish();
			}
			balanceData = balanceData.filter("endlocal!=0");
			List<String> fields = ReportUtils.getSetField(queryVoucher);
			// Entries keep only the combinations whose start balance is non-zero.
			queryVoucher = queryVoucher.join(balanceData, JoinType.INNER).on("accountnumber", "accountnumber")
					.on("currencycolumn", "currencycolumn").on("measureunit", "measureunit").on("assgrpid", "assgrpid")
					.select(fields.toArray(new String[0])).finish();
		}
		// Fixed order of entries, balances and year balances, which the caller reads back by
		// index.
		List<DataSet> listDataSet = new ArrayList<DataSet>();
		listDataSet.add(queryVoucher);
		listDataSet.add(balanceData);
		listDataSet.add(beginYearBal);
		return listDataSet;
	}

	/**
	 * Returns a select expression for the currency column: the base currency id as a long literal
	 * for base currency (e.g. "1L currencycolumn"), the chosen currency id for a single currency,
	 * or the column itself for all currencies.
	 */
	private String isBaseCur(long curLocId, String curKey, FilterInfo filterInfo) {
		if ("basecurrency".equals(filterInfo.getString("currency"))) {
			return curLocId + "L " + curKey;
		} else if (!"allcurrency".equals(filterInfo.getString("currency"))) {
			return filterInfo.getString("currency") + "L " + curKey;
		} else {
			return curKey;
		}
	}


	public DataSet setGroupData(DataSet queryData, long currLocal, DataSet begin, DataSet beginYearBal,
			FilterInfo filterInfo, DataSet queryPeriods) {
		// Puts entries into the uinitv column order; opening rows lack checkstatus and get a null
		// one, so both sets line up for the union.
		queryData = queryData.addField("2", "rowtype").select(addAssType(getGroupField("uinitv")));
		begin = begin.addField("1", "rowtype").select(addAssType(getGroupField("uinit"))).addNullField("checkstatus");
		DataSet union = queryData.copy().union(begin);
		DataSet unionCopy = union.copy().select(addAssType(getGroupField("uinitv")));

		// The cross join gives a total row for every period even when a combination has no entries
		// in it: 3 periods and 2 currencies give 6 period rows.
		String[] groupField = getGroupField("gfield");
		// 每个期间与各币别组合交叉
		DataSet periodSet = queryPeriods.join(union.groupBy(addAssType(groupField)).finish(), JoinType.CROSS)
				.select(new String[] { "period", "enddate", "periodyear" }, addAssType(groupField)).finish();
		// 按币别、期间汇总发生额
		DataSet periodAcct = union.groupBy(addAssType(new String[] { "currencycolumn", "period" })).sum("debitfor").sum("creditfor")
				.sum("debitlocal").sum("creditlocal").sum("debitqty").sum("creditqty").finish().filter("period!=null")
				.orderBy(new String[] { "period" });
		// Opening rows have a null period and were dropped from the sums above; the left join
		// leaves null amounts for periods without entries.
		JoinDataSet joinPeriodSet = periodSet.join(periodAcct, JoinType.LEFT).on("currencycolumn", "currencycolumn")
				.on("period", "period");
		for (String assType : assTypeSel) {
			joinPeriodSet.on(assType, assType);
		}
		// Period total rows get rowtype 3 and the period end date as datefield; their end amounts
		// stay 0.0 until the final pass copies in the running balance.
		periodSet = joinPeriodSet.select(
				addAssType(new String[] { "period", "enddate datefield", "periodyear", "currencycolumn" }),
				new String[] { currLocal + " basecurrency", "null voucherid", "null bizdate", "null vouchernumber",
						String.format(ResManager.loadKDString("%1$s本期合计%2$s", "ACAccountCheckRightQueryRpt_1", "fi-gl-report", new Object[0]), new Object[] { "'", "' desc" }), "debitfor", "creditfor",
						"0.0  endfor", "debitlocal", "creditlocal", "0.0 endlocal", "debitqty", "creditqty",
						"0.0 endqty" })
				.finish().addField("3", "rowtype");
		// A checkstatus of '0' gives the total rows the same columns as the entry rows for the
		// union.
		periodSet = periodSet.select(addAssType(new String[] { "currencycolumn", "basecurrency", "periodyear", "voucherid", "period",
				"datefield", "bizdate", "vouchernumber", String.format(ResManager.loadKDString("%1$s本期合计%2$s", "ACAccountCheckRightQueryRpt_1", "fi-gl-report", new Object[0]), new Object[] { "'", "' desc" }), "debitfor", "creditfor",
				"endfor", "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype" }))
				.addField("'0'", "checkstatus");
		// Year-to-date rows start as copies of the period totals with rowtype 4.
		DataSet yearSet = periodSet.copy().removeFields(new String[] { "rowtype", "desc" }).addField("4", "rowtype")
				.addField(String.format(ResManager.loadKDString("%1$s本年累计%2$s", "ACAccountCheckRightQueryRpt_2", "fi-gl-report", new Object[0]), new Object[] { "'", "'" }), "desc");
		// 年初余额行，处理列名一致
		beginYearBal = beginYearBal.addField("0", "rowtype");
		// Year-begin rows (rowtype 0) put the year-to-date sums of the seed period onto the debit
		// and credit columns; they seed the running sum and are removed afterwards.
		beginYearBal = beginYearBal.select(addAssType(new String[] { "currencycolumn", "null basecurrency", "periodyear",
				"null voucherid", "null period", "null datefield", "null bizdate", "null vouchernumber",
				"null desc", "yeardebitfor debitfor", "yearcreditfor creditfor", "0.0 endfor",
				"yeardebitlocal debitlocal", "yearcreditlocal creditlocal", "0.0 endlocal", "yeardebitqty debitqty",
				"yearcreditqty creditqty", "0.0 endqty", "rowtype" }));

		yearSet = yearSet.select(addAssType(new String[] { "currencycolumn","basecurrency", "periodyear", "voucherid", "period", "datefield",
				"bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal",
				"endlocal", "debitqty", "creditqty", "endqty", "rowtype" }));
		// Sorted so that within each currency and dimension combination the rowtype 0 seed comes
		// before the rowtype 4 rows, which follow period order.
		yearSet = yearSet.union(beginYearBal).orderBy(addAssType(new String[] { "currencycolumn","rowtype", "period" }));
		// A period without vouchers has null totals from the left join; zero them so the running sum goes on.
		List<String> yList = ReportUtils.getSetField(yearSet);
		yearSet = yearSet.select(new SubsidiaryDetailQuery().nullToZero(yList).toArray(new String[yList.size()]));
		// This condition is shared by all running sums: the previous row must have the same
		// currency and, through addAssTypeCase, the same value in every dimension column.
		String caseWhen = addAssTypeCase("case when cast(PreRowValue(currencycolumn) as long)==currencycolumn ");
		// Year-to-date sums also need the same year, so a new year restarts from its own amounts:
		// a seed debit of 500 and period debits of 100 and 50 give 600 and 650.
		String preRowSel = caseWhen
				+ "and cast(PreRowValue(periodyear) as integer)==periodyear then cast(PreRowValue() as decimal)";

		// After the running sums, the rowtype 0 seeds are filtered out so only the rowtype 4 rows
		// remain.
		yearSet = yearSet.select(addAssType(new String[] { "currencycolumn","basecurrency", "periodyear", "voucherid", "period", "datefield",
				"bizdate", "vouchernumber",
				String.format(ResManager.loadKDString("%1$s本年累计%2$s", "ACAccountCheckRightQueryRpt_2", "fi-gl-report", new Object[0]), new Object[] { "'", "' desc" }),
				preRowSel + "+debitfor else debitfor end as debitfor",
				preRowSel + "+creditfor else creditfor end as creditfor", "endfor",
				preRowSel + "+debitlocal else debitlocal end as debitlocal",
				preRowSel + "+creditlocal else creditlocal end as creditlocal", "endlocal",
				preRowSel + "+debitqty else debitqty end as debitqty",
				preRowSel + "+creditqty else creditqty end as creditqty", "endqty", "rowtype" })).filter("rowtype!=0");
		yearSet = yearSet.addField("'0'", "checkstatus");

		// unionCopy holds entries and opening rows without totals; sorting by rowtype before
		// period puts each combination's opening row ahead of its entries in period, date and
		// voucher number order.
		union = unionCopy.orderBy(
				addAssType(new String[] { "currencycolumn","rowtype", "period", "datefield", "vouchernumber" }));
		// Running balance: an opening of 100, then an entry debit of 30 gives 130, then a credit
		// of 50 gives 80; a row whose predecessor belongs to another combination keeps its own end
		// value.
		String group = caseWhen + "then cast(PreRowValue() as decimal) ";
		union = union.select(
				addAssType(new String[] { "currencycolumn","basecurrency", "periodyear", "voucherid", "period", "datefield", "bizdate",
						"vouchernumber", "desc", "debitfor", "creditfor",
						group + "+debitfor-creditfor else endfor end as endfor", "debitlocal", "creditlocal",
						group + "+debitlocal-creditlocal else endlocal end as endlocal", "debitqty", "creditqty",
						group + "+debitqty-creditqty else endqty end as endqty", "rowtype", "checkstatus" }));
		union = union.union(periodSet).union(yearSet);
		// Within a period, entries (2) come before that period's total (3) and year-to-date row
		// (4).
		union = union.orderBy(addAssType(new String[] { "currencycolumn","period", "rowtype", "datefield", "vouchernumber" }));
		// Total and year-to-date rows copy the running balance of the row before them, while
		// opening and entry rows keep the balance computed above.
		String preCon = caseWhen + "and rowtype!=1 and rowtype!=2 then cast(PreRowValue() as decimal) ";
		union = union.select(
				addAssType(new String[] { "currencycolumn",currLocal + " basecurrency", "periodyear", "voucherid", "period", "datefield", "bizdate",
						"vouchernumber", "desc", "debitfor", "creditfor", preCon + "else endfor end as endfor",
						"debitlocal", "creditlocal", preCon + "else endlocal end as endlocal", "debitqty", "creditqty",
						preCon + "else endqty end as endqty", "rowtype", "checkstatus" }));
		return union;
	}

	/**
	 * Puts the dimension column names in front of a select list: with dimensions [customer], the
	 * list [currencycolumn] becomes [customer, currencycolumn].
	 */
	private String[] addAssType(String[] sel) {

		List<String> list = Arrays.asList(sel);
		List<String> assTypeList = new ArrayList<>();
		assTypeList.addAll(assTypeSel);
		assTypeList.addAll(list);
		String[] resultSel = assTypeList.toArray(new String[0]);
		return resultSel;
	}

	/**
	 * Adds one equality test per dimension column, e.g. dimension x adds "and cast(PreRowValue(x)
	 * as long)==x "; each test ends with a space because callers append "and" or "then" directly.
	 */
	private String addAssTypeCase(String sel) {
		StringBuilder selBuilder = new StringBuilder(sel);
		for (String ass : assTypeSel) {
			selBuilder.append("and cast(PreRowValue(").append(ass).append(") as long)==").append(ass).append(" ");
		}
		sel = selBuilder.toString();
		return sel;
	}

	/**
	 * Column orders for the union steps; uinitv is uinit plus checkstatus.
	 */
	private static final String[] uinitField = new String[] { "currencycolumn","basecurrency", "enddate", "periodyear", "dc",
			"voucherid", "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor",
			"debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype" };
	private static final String[] uinitvField = new String[] { "currencycolumn","basecurrency", "enddate", "periodyear", "dc",
			"voucherid", "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor",
			"debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype", "checkstatus" };
	private static final String[] uinit_gperiodField = new String[] { "currencycolumn","basecurrency", "enddate", "periodyear", "dc",
			"voucherid", "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor",
			"debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype" };
	private static final String[] gfieldField = new String[] { "currencycolumn" };
	private static final String[] gperiodField = new String[] { "period", "enddate", "periodyear", "currencycolumn" };
	private static final String[] byearbalField = new String[] { "currencycolumn", "yeardebitfor", "yearcreditfor",
			"yeardebitlocal", "yearcreditlocal", "yeardebitqty", "yearcreditqty" };

	/**
	 * Maps a key to one of the column arrays above; an unknown key gives null.
	 */
	private String[] getGroupField(String groupSel) {
		String[] group = null;
		switch (groupSel) {
		case "uinit":
			group = uinitField;
			break;
		case "uinitv":
			group = uinitvField;
			break;
		case "uinit_gperiod":
			group = uinit_gperiodField;
			break;
		case "gfield":
			group = gfieldField;
			break;
		case "gperiod":
			group = gperiodField;
			break;
		case "byearbal":
			group = byearbalField;
			break;
		default:
			break;
		}
		return group;
	}

	/**
	 * Builds the entry filters shared by the main and pre-start queries: period range, the given
	 * date window, bill status, org, book type and assistant group, narrowed by account, currency,
	 * units and the gl_voucher common filters; it may also fill currencyid.
	 */
	private QFilter[] filterVoucher(FilterInfo filter, Object obj, QFilter dateFilter, List<Long> assIds) {

		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("period", ">=", filter.getLong(startPeriod)));
		filters.add(new QFilter("period", "<=", filter.getLong(endPeriod)));
		filters.add(dateFilter);
		String[] fBillStatus = "B,C".split(",");
		// 非草稿、未提交态
		QFilter billFilter = new QFilter(billStatus, "in", fBillStatus);
		filters.add(billFilter);
		QFilter orgf = new QFilter("org", "=", filter.getLong("org"));
		filters.add(orgf);
		filters.add(new QFilter(booktype, "=", filter.getLong(booktype)));
		// The account, currency and unit conditions are ANDed onto this one filter.
		QFilter assgrpFilter = new QFilter("entries.assgrp", "in", assIds.toArray(new Long[0]));
		// Selected account ids are mapped to every account sharing their master id, then expanded
		// to leaf accounts through both SubsiDiaryHelper calls.
		if (filter.getDynamicObjectCollection("account") != null) {
			HashSet<Long> masterIds = new HashSet<>();
			for (DynamicObject accDynamic : filter.getDynamicObjectCollection("account")) {
				masterIds.add(accDynamic.getLong("id"));
			}
			HashSet<Long> acctIds = acctMasterIDToID(masterIds);
			HashSet<Long> ids = new HashSet<>();
			SubsiDiaryHelper.getLeafIds(acctIds, ids);
			ids.addAll(SubsiDiaryHelper.getLeafAcct(acctIds));
			QFilter faccount = new QFilter("entries.account", "in", ids.toArray());
			assgrpFilter = assgrpFilter.and(faccount);
		}
		if (filter.getBoolean("noverificationvch")) {
			// 仅未核销：先查出未核销往来记录的凭证与币别，再据此过滤凭证分录
			QFilter nover = new QFilter("period", ">=", filter.getLong(startPeriod));
			nover.and(new QFilter("period", "<=", filter.getLong(endPeriod)));
			nover.and(orgf);
			nover.and(new QFilter(booktype, "=", filter.getLong(booktype)));
			nover.and(new QFilter(account, "=", filter.getDynamicObject("account1").get("masterid")));
			nover.and(new QFilter("assgrp", "in", assIds.toArray(new Long[0])));
			nover.and(new QFilter("status", "!=", "2"));
			DynamicObjectCollection voucherIds = QueryServiceHelper.query("gl_acccurrent", "voucherid,currency", nover.toArray());
			List<Object> vchId = new ArrayList<Object>();
			for (DynamicObject voucher : voucherIds) {
				vchId.add(voucher.get("voucherid"));
				currencyid.add(voucher.get("currency"));
			}
			if (!vchId.isEmpty()) {
				filters.add(new QFilter("id", "in", vchId));
			} else {
				// No unverified records: a condition that no row can meet is added, so the report
				// comes back empty.
				filters.add(new QFilter("1", "=", -1));
			}
			// Entries are also limited to the currencies of those records, and the ids stay in
			// currencyid for the all-currency balance filter.
			if (!currencyid.isEmpty()) {
				filters.add(new QFilter("entries.currency", "in", currencyid));
			}
			

		}
		if (filter.getString("currency") != null) {
			String currencyVal = filter.getString("currency");
			// A specific currency is held as its id string and parsed to long; base and all
			// currencies add no condition.
			if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
				QFilter fcurrency = new QFilter("entries.currency", "=",
						Long.parseLong(filter.getString("currency")));
				assgrpFilter = assgrpFilter == null ? fcurrency : assgrpFilter.and(fcurrency);
			}
		}
		if (filter.getDynamicObjectCollection("measureunits") != null) {
			DynamicObjectCollection unitsDynColl = filter.getDynamicObjectCollection("measureunits");
			List<Long> ids = new ArrayList<>();
			for (DynamicObject dyn : unitsDynColl) {
				ids.add(dyn.getLong("id"));
			}
			QFilter funits = new QFilter("entries.measureunit", "in", ids.toArray());
			assgrpFilter = assgrpFilter == null ? funits : assgrpFilter.and(funits);
		}
		filters.add(assgrpFilter);

		// Common filters registered for gl_voucher are appended unchanged.
		Map<String, List<QFilter>> deFilterMap = filter.getCommFilters();
		if (deFilterMap.get("gl_voucher") != null) {
			filters.addAll(deFilterMap.get("gl_voucher"));
		}
		return filters.toArray(new QFilter[0]);
	}

	/**
	 * Finds, for each flexible dimension, the groups holding the requested value and intersects
	 * them, returning hg with one column per dimension and adding each hg to ids.
	 */
	private DataSet assToAssgrp(FilterInfo filterInfo, Object obj, List<Long> ids) {

		DataSet assTypeData = null;
		for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
			String assType = itemInfo.getPropName();
			QFilter filter = new QFilter("asstype", "=", assType);
			QFilter fassVal = null;
			FilterItemInfo exportInfo = filterInfo.getFilterItem("exportexcel");
			// 导出全部时按过滤值查询，否则按选中行的维度值查询
			if (exportInfo != null && "all".equals(exportInfo.getValue())) {
				Object value = itemInfo.getValue();
				// An empty set adds no value condition, so all values of that type are taken.
				if (value instanceof Set) {
					if (!((Set<?>)value).isEmpty()) {
						fassVal = new QFilter("assval", "in", value);
					}
				}
			} else {
				// obj is the selected left row, and its field named after the dimension supplies
				// the value id; a missing value leaves the type unconstrained.
				DynamicObject valueDyn = ((DynamicObject) obj).getDynamicObject(assType);
				if (valueDyn != null) {
					fassVal = new QFilter("assval", "=", valueDyn.get("id"));
				}
			}

			QFilter fnotZero = new QFilter("assval", "!=", 0);
			// Rows come out as the value under the dimension's name plus the group id hg.
			String selectFields = "assval " + assType + ", hg";
			DataSet assSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), assistDb, selectFields,
					new QFilter[] { filter.and(fassVal).and(fnotZero) }, null);

			// 只有基础资料，其他未处理
			if (assSet!=null) {
				List<Long> baseIds = new ArrayList<>();
				for (Row row : assSet.copy()) {
					baseIds.add(row.getLong(assType));
				}
				// Only values that exist in the dimension's base data survive the inner join on
				// baseid.
				DataSet baseData = SubsiDiaryHelper.queryBaseData(assType, baseIds);
				assSet = assSet.join(baseData, JoinType.INNER).on(assType, "baseid")
						.select(new String[] { "hg", assType }, new String[0]).finish();
			} 
			
			// An inner join on hg across types keeps only groups that match every dimension:
			// groups {7, 8} for one type and {8, 9} for another leave {8}.
			assTypeData = assTypeData == null ? assSet
					: assTypeData.join(assSet, JoinType.INNER).on("hg", "hg")
							.select(ReportUtils.getSetField(assTypeData).toArray(new String[0]), new String[] { assType })
							.finish();
		}
		// With no flexible filter items, assTypeData stays null and ids stays empty.
		if (assTypeData != null) {
			for (Row row : assTypeData.copy()) {
				ids.add(row.getLong("hg"));
			}
		}
		return assTypeData;
	}

	/**
	 * Runs two queries, from ids to their master ids and then from master ids back to every
	 * account id sharing them; a null or empty input returns an empty set.
	 */
	private HashSet<Long> acctMasterIDToID(HashSet<Long> ids) {
		HashSet<Long> masterIds = new HashSet<>();
		if (ids != null && !ids.isEmpty()) {
			QFilter filter = new QFilter("id", "in", ids);
			DataSet masterSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), acctKey, "masterid",
					new QFilter[] { filter }, null);
			for (Row row : masterSet) {
				long masterId = row.getLong("masterid");
				masterIds.add(masterId);
			}
			HashSet<Long> acctIds = new HashSet<>();
			QFilter mFilter = new QFilter("masterid", "in", masterIds);
			DataSet accSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), acctKey, "id",
					new QFilter[] { mFilter }, null);
			for (Row row : accSet) {
				long accId = row.getLong("id");
				acctIds.add(accId);
			}
			return acctIds;
		}
		return masterIds;
	}

	/**
	 * Only when the filter carries an exportexcel item are the columns built by SubsiDiaryHelper
	 * placed ahead of the standard columns.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		super.getColumns(columns);
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("exportexcel");
		if (itemInfo != null) {
			return addLeftColumn(columns, filterInfo);
		}
		return columns;
	}

	private List<AbstractReportColumn> addLeftColumn(List<AbstractReportColumn> columns, FilterInfo filterInfo) {
		List<AbstractReportColumn> leftColumns = new ArrayList<>();
		SubsiDiaryHelper.createAccountancyTypeColumns(leftColumns, filterInfo);
		leftColumns.addAll(columns);
		return leftColumns;
	}
}
