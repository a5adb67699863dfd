package kd.fi.gl.report.cashflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.CashFlowQueryParam;

/**
 * The cash-flow query: runs its three sources through their functions into one
 * {@link CashFlowCollector} and returns the collected rows.
 * <ol>
 * <li>the cash-flow item balances of the queried orgs and book type (gl_cashflowbalance) through
 * {@link CashFlowItemFunction}: rows reaching into the period range, or, from the book's first
 * period, every period amount up to the end summed as the year (cumulative) amount;</li>
 * <li>the vouchers (audited or submitted) of the period range booked outside the date range through
 * {@link CashFlowVouFunction}, which backs their cash-flow amounts, their P&L effect on the profit
 * item and their cash-account movements out of the balances of whole periods;</li>
 * <li>the account balances (gl_balance) of the book's account table reaching into the period range
 * through {@link CashFlowBalanceFunction}, which keeps those of cash, bank and cash-equivalent
 * accounts.</li>
 * </ol>
 * The sources run one after another, as the summing schemas are not shared between threads.
 */
public class CashFlowParallelQuery {

    private final CashFlowQueryParam param;

    public CashFlowParallelQuery(CashFlowQueryParam param) {
        this.param = param;
    }

    public DataSet execute() {
        // The collector is built first: it loads the accounts and cash-flow items the functions
        // below read.
        CashFlowCollector collector = new CashFlowCollector(param);
        DataSet items = queryItemBalances();
        // Each source is fully consumed and closed before the next query starts.
        collector.collect(items, new CashFlowItemFunction(items.getRowMeta(), collector.getCollectorParam(),
                collector.getCfItemIdMap()));
        DataSet vouchers = queryVouchers();
        collector.collect(vouchers, new CashFlowVouFunction(vouchers.getRowMeta(), collector.getCollectorParam(),
                collector.getCfItemIdMap(), null, collector.getAccountRowMeta()));
        DataSet balances = queryAccountBalances();
        collector.collect(balances, new CashFlowBalanceFunction(balances.getRowMeta(), collector.getCollectorParam(),
                collector.getAccMasterIdMap(), collector.getAccountRowMeta()));
        return collector.finish();
    }

    private DataSet queryItemBalances() {
        long begin = param.getPeriodIdByQueryType();
        long end = param.getPeriodEndIdByQueryType();
        List<QFilter> filters = orgBookFilters();
        String fields;
        if (param.isQueryFromInit()) {
            // From the first period, every amount in the range is read as yearamount, so it adds
            // to the cumulative amount; period and endperiod are not read here.
            fields = "cfitem, amount yearamount";
            filters.add(new QFilter("period", ">=", begin));
            filters.add(new QFilter("period", "<=", end));
        } else {
            fields = "cfitem, period, endperiod, amount, yearamount";
            // A row counts from period up to, not including, endperiod: period 3 to 6 meets a
            // range 5 to 8 (3 <= 8, 6 > 5) but not one beginning at 6.
            filters.add(new QFilter("period", "<=", end));
            filters.add(new QFilter("endperiod", ">", begin));
        }
        fields += (param.isShowOrg() ? ", org orgid" : "") + (param.isShowAssist() ? ", assgrp" : "");
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".cfbalance", "gl_cashflowbalance", fields,
                filters.toArray(new QFilter[0]), "cfitem");
    }

    private DataSet queryVouchers() {
        List<QFilter> filters = orgBookFilters();
        filters.add(new QFilter("period", ">=", param.getPeriodIdByQueryType()));
        filters.add(new QFilter("period", "<=", param.getPeriodEndIdByQueryType()));
        // Only bill statuses B and C are read.
        filters.add(new QFilter("billstatus", "in", new String[] {"B", "C"}));
        // Only vouchers booked before the date range begins or after it ends; a date on either
        // bound counts as inside and is left out.
        filters.add(new QFilter("bookeddate", "<", param.getDateBegin())
                .or(new QFilter("bookeddate", ">", param.getDateEnd())));
        String fields = "entries.account account, bookeddate, entries.debitlocal debitlocal, "
                + "entries.creditlocal creditlocal, entries.maincfitem maincfitem, entries.maincfamount maincfamount, "
                + "entries.suppcfitem suppcfitem, entries.suppcfamount suppcfamount"
                + (param.isShowOrg() ? ", org" : "") + (param.isShowAssist() ? ", entries.maincfassgrp maincfassgrp" : "");
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".voucher", "gl_voucher", fields,
                filters.toArray(new QFilter[0]), "bookeddate");
    }

    private DataSet queryAccountBalances() {
        List<QFilter> filters = orgBookFilters();
        filters.add(new QFilter("accounttable", "=", param.getAccountTable()));
        filters.add(new QFilter("period", "<=", param.getPeriodEndIdByQueryType()));
        filters.add(new QFilter("endperiod", ">", param.getPeriodIdByQueryType()));
        // Unordered, unlike the other two sources.
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".balance", "gl_balance",
                "account, beginlocal, endlocal, yeardebitlocal, yearcreditlocal, period, endperiod",
                filters.toArray(new QFilter[0]), null);
    }

    /** The queried orgs that keep a book of the type, and the book type. */
    private List<QFilter> orgBookFilters() {
        List<QFilter> filters = new ArrayList<>();
        // Every entity org of the query, for all three sources.
        filters.add(new QFilter("org", "in", param.getAllEntityOrgs()));
        filters.add(new QFilter("booktype", "=", param.getBookType()));
        return filters;
    }
}
