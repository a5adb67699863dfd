package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;

/**
 * Opening-balance source of the sub-ledger: the gl_balance record of each account, currency,
 * assist group and unit that is valid at the start period (period &lt;= start &lt; endperiod), with
 * its begin, end, period and year-to-date amounts for every amount type of the output index.
 * {@link SubLedgerBalFunction} turns a record into an opening row.
 */
public class SubLedgerBalSelector implements ISelector {

    protected QueryParamRpt qpRpt;
    protected SubLedgerReportQuery reportQuery;
    /** The select list, comma separated. */
    protected String selField;
    /** The selected column names (aliases) in select order. */
    protected List<String> queryField;
    protected QFilter[] qFilters;
    protected OutPutFunction outPutFunction;
    protected int orgIndex = -1;
    protected int accountIndex;
    protected int currencyIndex = -1;
    protected int assgrpIndex = -1;
    protected int measureunitIndex = -1;
    /** Position of the record's first period ("period"). */
    protected int startPeriodIndex;
    protected int[] debitIndexes;
    protected int[] creditIndexes;
    private int endPeriodIndex;
    private int[] beginIndexes;
    private int[] endIndexes;
    private int[] yearDebitIndexes;
    private int[] yearCreditIndexes;

    /**
     * For subclasses that fill the fields themselves.
     */
    protected SubLedgerBalSelector() {
    }

    public SubLedgerBalSelector(SubLedgerReportQuery reportQuery) {
        this.reportQuery = reportQuery;
        this.qpRpt = reportQuery.getQueryParam();
        this.selField = initSel();
        this.qFilters = initQFilters();
        this.outPutFunction = new SubLedgerBalFunction(this);
        // Runs after initSel because it reads queryField. Every position whose column is not
        // selected stays -1.
        initIndexes();
    }

    /**
     * Builds the select list and queryField: the key columns the report shows, then begin, end,
     * debit, credit, yeardebit and yearcredit of each amount type, then period and endperiod.
     * Balances keep no price, so a price type selects zeros.
     */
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
        // One block of six items per amount type, in getTypes order. setIndexes relies on that
        // same order.
        for (String type : reportQuery.getOutPutIndex().getTypes().split(",")) {
            sel.addAll(amounts(type));
        }
        sel.add("period");
        sel.add(endPeriod());
        queryField = new ArrayList<>(sel.size());
        for (String s : sel) {
            // An item with an alias such as "0.0 beginprice" is known by its last word. So
            // queryField holds "beginprice", the name that initIndexes and setIndexes look up.
            String[] split = s.split(" ");
            queryField.add(split[split.length - 1]);
        }
        return String.join(", ", sel);
    }

    /**
     * The select items of one amount type: begin, end, debit, credit, yeardebit, yearcredit.
     */
    protected List<String> amounts(String type) {
        List<String> items = new ArrayList<>(6);
        for (String prefix : new String[] {"begin", "end", "debit", "credit", "yeardebit", "yearcredit"}) {
            // A price type selects the literal 0.0 under the usual alias, so the row layout stays
            // the same for every type.
            items.add("price".equals(type) ? "0.0 " + prefix + type : prefix + type);
        }
        return items;
    }

    /**
     * The select item of the end period.
     */
    protected String endPeriod() {
        return "endperiod";
    }

    protected void initIndexes() {
        orgIndex = queryField.indexOf("org");
        accountIndex = queryField.indexOf("account");
        currencyIndex = queryField.indexOf("currency");
        assgrpIndex = queryField.indexOf("assgrp");
        measureunitIndex = queryField.indexOf("measureunit");
        startPeriodIndex = queryField.indexOf("period");
        endPeriodIndex = queryField.indexOf("endperiod");
        beginIndexes = setIndexes("begin");
        endIndexes = setIndexes("end");
        debitIndexes = setIndexes("debit");
        creditIndexes = setIndexes("credit");
        yearDebitIndexes = setIndexes("yeardebit");
        yearCreditIndexes = setIndexes("yearcredit");
    }

    /**
     * The balance records of the queried orgs, book type, account table and accounts that are
     * valid at the start period; one currency only when a single currency is queried.
     */
    protected QFilter[] initQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        list.add(new QFilter("account", "in", reportQuery.getMasterIdMap().keySet()));
        addPeriodFilters(list);
        // The currency filter is added only when neither isSynCurrency nor isAllCurrency holds.
        // Otherwise the records of every currency come back.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        return list.toArray(new QFilter[0]);
    }

    /**
     * The records valid at the start period.
     */
    protected void addPeriodFilters(List<QFilter> list) {
        list.add(new QFilter("period", "<=", qpRpt.getStartPeriod()));
        // A record covers its periods from period up to, but not including, endperiod. A record
        // with period 5 and endperiod 8 is taken for start 7 but not for start 8.
        list.add(new QFilter("endperiod", ">", qpRpt.getStartPeriod()));
    }

    /**
     * One position per amount type of the output index (its getTypes order): where prefix + type
     * is selected, -1 when it is not.
     */
    protected int[] setIndexes(String prefix) {
        String[] types = reportQuery.getOutPutIndex().getTypes().split(",");
        int[] indexes = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            // indexOf matches whole names, so prefix "debit" finds debit + type and never
            // yeardebit + type.
            indexes[i] = queryField.indexOf(prefix + types[i]);
        }
        return indexes;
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

    /**
     * The balance records under the given filters, or under this selector's own when null.
     */
    @Override
    public DataSet getDataSet(QFilter[] filter) {
        // The algo key carries the runtime class name, so the query of each subclass gets its own
        // key.
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".balance", "gl_balance", selField,
                filter == null ? qFilters : filter, null);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return outPutFunction;
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public int getCurrencyIndex() {
        return currencyIndex;
    }

    public int getMeasureunitIndex() {
        return measureunitIndex;
    }

    public int getStartPeriodIndex() {
        return startPeriodIndex;
    }

    public int getEndPeriodIndex() {
        return endPeriodIndex;
    }

    public int[] getBeginIndexes() {
        return beginIndexes;
    }

    public int[] getEndIndexes() {
        return endIndexes;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int[] getYearDebitIndexes() {
        return yearDebitIndexes;
    }

    public int[] getYearCreditIndexes() {
        return yearCreditIndexes;
    }
}
