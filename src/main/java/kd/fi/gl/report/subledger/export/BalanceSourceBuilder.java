/*
 * Builds the opening-balance and year-balance data sets for one organisation's subledger report
 * from the balance service. Both public methods read the period range from the shared
 * SubLedgerQueryContext. They return an empty data set when the start period lies after the end
 * period; otherwise they ask getBalance for the start period only. getBalance settles the book
 * type and passes a QueryParam that getBalanceQueryParam makes from the report filter. The result
 * is joined to account numbers by the inherited wrapperAccountNumberCompare, stamped with a row
 * type and sorted by the context's order dimensions.
 */
package kd.fi.gl.report.subledger.export;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.util.GLUtil;

public class BalanceSourceBuilder extends BaseBuilder {

	public BalanceSourceBuilder(Long[] orgs) {
		super(orgs);
	}

	public DataSet beginBalance() {
		SubLedgerQueryContext.getCurrent().timer.time("begin balance begin.");
		Long startPeriod = context.getStartPeriod(orgs[0]);
		Long endPeriod = context.getEndPeriod();

		if (startPeriod > endPeriod) {
			return GLUtil.getEmptyDS(this.getClass());
		}

		// Start and end are both the start period, so only the balances of that single period are
		// read.
		DataSet balance = this.getBalance(getSelectField(SubLedgerColumnManager::getBeginBalSelectors), startPeriod, startPeriod);
		balance = wrapperAccountNumberCompare(balance);
		SubLedgerQueryContext.getCurrent().timer.time("begin balance done.");
		// Row type "1" marks opening-balance rows, which BeginBalanceWorker recognises by that
		// value.
		return balance.addField("1", "rowtype").orderBy(context.getOrderDimensions().toArray(new String[0]));
	}

	public DataSet yearBalance() {
		SubLedgerQueryContext.getCurrent().timer.time("year balance begin.");
		Long startPeriod = context.getStartPeriod(orgs[0]);
		Long endPeriod = context.getEndPeriod();

		if (startPeriod > endPeriod) {
			return GLUtil.getEmptyDS(this.getClass());
		}

		DataSet balance = this.getBalance(getSelectField(SubLedgerColumnManager::getYearBalSelectors), startPeriod, startPeriod);
		balance = wrapperAccountNumberCompare(balance);
		SubLedgerQueryContext.getCurrent().timer.time("begin balance done.");
		// Same path as beginBalance except for the year-balance selectors and row type "5".
		return balance.addField("5", "rowtype").orderBy(context.getOrderDimensions().toArray(new String[0]));
	}

	private DataSet getBalance(String balanceSel, Long startPeriod, Long endPeriod) {
		// 未指定账簿类型时，取组织在核算体系中的默认账簿类型
		long bookTypeId = context.getBookType();
		// A book type of 0 means none was chosen; if the accounting system has no default book for
		// the filter's org, 0 is passed on unchanged.
		if (bookTypeId == 0) {
			AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
			if (defaultBook != null) {
				bookTypeId = defaultBook.getBookTypeId();
			}
		}

		DataSet balance = BalanceQueryExecutor.getInstance().getBalance(balanceSel, this.orgs, bookTypeId, context.getAcctTable(), startPeriod, endPeriod,
				this.getBalanceQueryParam(filterInfo));

		// The period column is a constant expression: a start period id of 1001 gives the
		// expression "1001L", a long literal, so every row gets 1001.
		return balance.addField(context.getStartPeriod(orgs[0]) + "L", "period");
	}

	private QueryParam getBalanceQueryParam(FilterInfo filterInfo) {
		QueryParam param = new QueryParam();
		// 零金额是否显示
		param.setZeroAmtNoDisplay(filterInfo.getBoolean("nodisplayforzero"));
		// 余额为0也滤掉
		param.setZeroBalNoDisplay(filterInfo.getBoolean("balancezero"));
		// 结转损益的发生额也过滤掉
		param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
		// 账簿期间
		param.setAccountVersionPeriodId(filterInfo.getLong("endperiod"));
		// 科目过滤
		param.setAccountFilter(this.getAcctF(filterInfo,""));
		// 只取末级科目的数据
		param.setOnlyLeafAcctBal(true);
		// 计量单位
		if (filterInfo.getDynamicObjectCollection("measureunits") != null) { // 计量单位是一个基础资料数据包
			DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
			List<Long> uList = new ArrayList<>(unitsDynColl.size());
			for (DynamicObject dyn : unitsDynColl) {
				uList.add(dyn.getLong("id"));
			}
			param.setMeasureUnitIds(uList.toArray(new Long[0]));
		}
		String currencyVal = filterInfo.getString("currency");
		// "basecurrency" turns off the amount filter and "allcurrency" leaves the parameter
		// untouched; any other value must be a currency id in decimal text, or Long.parseLong
		// throws NumberFormatException.
		if ("basecurrency".equals(currencyVal) || "allcurrency".equals(currencyVal)) {
			if ("basecurrency".equals(currencyVal)) {
				param.setAddAmountFilter(false);
			}
		} else {
			param.setCurrencyIds(new Long[] {Long.parseLong(filterInfo.getString("currency"))});
		}
		return param;
	}
}
