/*
 * Configures a selector that reads gl_balance_log for the opening balance and wires in
 * SubLedgerBalLogFunction as its output function. The select list keeps the parent's begin, end
 * and year column names as literal zeros, so the shared index logic still finds them, and it adds
 * the operation column. The constructor sets reportQuery and qpRpt before building the filters and
 * the function, because both read them. Field indexes are resolved last, before any row is
 * processed.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * description: 取期初余额
 *
 */
public class SubLedgerBalLogSelector extends SubLedgerBalSelector {

    private int operationIndex;

    public SubLedgerBalLogSelector(SubLedgerReportQuery reportQuery) {
        this.reportQuery = reportQuery;
        this.qpRpt = reportQuery.getQueryParam();
        this.qFilters = initQFilters();
        this.outPutFunction = new SubLedgerBalLogFunction(this);
        initSelField();
    }

    protected int getOperationIndex() {
        return this.operationIndex;
    }

    @Override
    public DataSet getDataSet(QFilter[] filter) {
        // A non-null filter argument replaces the filters built at construction.
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".balance_log", "gl_balance_log", selField, filter == null ? this.qFilters : filter, null);
    }

    private void initSelField() {
        selField = initSel();
        initIndexes();
    }

    @Override
    protected final String initSel() {
        List<String> sel = new ArrayList<>(16);
        sel.add("account");
        // org is selected when the report shows either the report organization or the
        // organization.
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
        sel.add("operation");
        // Zero literals keep the column names that the shared index lookups expect, even though
        // the log holds only debit and credit amounts.
        sel.add("0 beginlocal");
        sel.add("0 endlocal");
        sel.add("debitlocal");
        sel.add("creditlocal");

        sel.add("0 yeardebitlocal");
        sel.add("0 yearcreditlocal");

        if (qpRpt.isQueryCurrency()) {
            sel.add("0 beginfor");
            sel.add("0 endfor");
            sel.add("debitfor");
            sel.add("creditfor");

            sel.add("0 yeardebitfor");
            sel.add("0 yearcreditfor");
        }

        if (qpRpt.isShowQty()) {
            sel.add("0 beginqty");
            sel.add("0 endqty");
            sel.add("debitqty");
            sel.add("creditqty");

            sel.add("0 yeardebitqty");
            sel.add("0 yearcreditqty");
        }

        sel.add("period");

        queryField = sel;
        // List.toString gives "[account, operation, ...]", and stripping the brackets leaves a
        // comma-separated select list.
        return sel.toString().replace("[", "").replace("]", "");
    }

    @Override
    protected void initIndexes() {
        if (qpRpt.isShowRpt() || qpRpt.isShowOrg()) {
            orgIndex = queryField.indexOf("org");
        }
        accountIndex = queryField.indexOf("account");
        // indexOf gives -1 when currency or measureunit was not selected, which is the value the
        // function checks before copying them.
        currencyIndex = queryField.indexOf("currency");

        if (qpRpt.isShowAssist()) {
            assgrpIndex = queryField.indexOf("assgrp");
        }
        operationIndex = queryField.indexOf("operation");
        measureunitIndex = queryField.indexOf("measureunit");

        // Only the start period index is set, because log entries have a single period column.
        startPeriodIndex = queryField.indexOf("period");
        debitIndexes = setIndexes("debit");
        creditIndexes = setIndexes("credit");
    }

    @Override
    protected final QFilter[] initQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", this.qpRpt.getAllEntityOrgs()));
        list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", this.qpRpt.getAccountTable()));
        // Restricts the query to log entries whose calculated flag is '0'.
        list.add(new QFilter("calculated", "=", '0'));
        // Only entries up to the start period are read, since the function uses them only for the
        // opening balance.
        list.add(new QFilter("period", "<=", this.qpRpt.getStartPeriod()));
        list.add(new QFilter("account", "in", this.reportQuery.getMasterIdMap().keySet()));
        // A single-currency filter is added only when neither the synced-currency option nor the
        // all-currencies option is set.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", this.qpRpt.getCurrency()));
        }

        return list.toArray(new QFilter[0]);
    }

}
