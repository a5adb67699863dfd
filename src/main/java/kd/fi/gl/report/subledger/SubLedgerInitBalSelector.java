package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * Opening source used when P&amp;L carry-forward vouchers are left out: the initial balances
 * (gl_initbalance) of the P&amp;L accounts of a book started in the start period's year, at or
 * before the start period. Their begin balance is zero because the amounts of the months before
 * the book started were already carried forward; leaving the carry-forward out brings those
 * year-to-date amounts back into the balance. So a record adds yeardebit - yearcredit to the
 * opening balance and nothing to the opening debit and credit. It is selected as a balance record
 * (begin = end = yeardebit - yearcredit, period and year amounts zero, open end period) so that
 * {@link SubLedgerBalFunction} gives that opening row.
 */
public class SubLedgerInitBalSelector extends SubLedgerBalSelector {

    public SubLedgerInitBalSelector(SubLedgerReportQuery reportQuery) {
        super(reportQuery);
    }

    @Override
    protected String initSel() {
        List<String> sel = new ArrayList<>(32);
        sel.add("account");
        if (qpRpt.isShowRpt() || qpRpt.isShowOrg()) {
            sel.add("org");
        }
        if (qpRpt.isQueryCurrency()) {
            sel.add("currency");
        }
        if (qpRpt.isShowAssist()) {
            sel.add("assgrp");
        }
        if (qpRpt.isShowQty()) {
            sel.add("measureunit");
        }
        for (String type : reportQuery.getOutPutIndex().getTypes().split(",")) {
            String net = "price".equals(type) ? "0.0" : "yeardebit" + type + " - yearcredit" + type;
            sel.add(net + " begin" + type);
            sel.add(net + " end" + type);
            for (String prefix : new String[] {"debit", "credit", "yeardebit", "yearcredit"}) {
                sel.add("0.0 " + prefix + type);
            }
        }
        sel.add("period");
        sel.add(GLUtil.MAX_PERIOD + " endperiod");
        queryField = new ArrayList<>(sel.size());
        for (String s : sel) {
            String[] split = s.split(" ");
            queryField.add(split[split.length - 1]);
        }
        return String.join(", ", sel);
    }

    /**
     * Initial balances of the queried orgs, book type, account table and accounts whose account
     * is a P&amp;L account (pltype other than "0"), entered from the first period of the start
     * period's year up to the start period.
     */
    @Override
    protected QFilter[] initQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        list.add(new QFilter("account", "in", reportQuery.getMasterIdMap().keySet()));
        list.add(new QFilter("account.pltype", "!=", "0"));
        list.add(new QFilter("period", ">=", GLUtil.getCurYearMinPeriod(qpRpt.getStartPeriod()).getPkValue()));
        list.add(new QFilter("period", "<=", qpRpt.getStartPeriod()));
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        return list.toArray(new QFilter[0]);
    }

    @Override
    public DataSet getDataSet(QFilter[] filter) {
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".initbalance", "gl_initbalance", selField,
                filter == null ? qFilters : filter, null);
    }
}
