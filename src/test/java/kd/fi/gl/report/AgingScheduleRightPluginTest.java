/*
 * Checks the aging schedule report plugin and the account tree beside it against the aging example
 * data. load rebuilds a filter before each test: org 100, dates 2023-03-31, overdue bounds 30 and
 * 60, undue bound 30, and all customers. A test may change that filter or rewrite gl_acccurrent
 * through item. query then runs a new AgingScheduleRightPlugin, and rows turns its DataSet into
 * space-joined strings that are compared with expected lists. columns and layOut use the plugin
 * left by the latest query, so a query must run before them.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import example.ReportExample;

/**
 * The aging schedule (account tree and buckets) over the aging example: account 1122 with open
 * items A (C001, 200, due 01-31), B (C002, 100 less 40 paid, due 03-20) and C (C001, 50, due
 * 04-10), analysed at 2023-03-31.
 */
class AgingScheduleRightPluginTest {

    /**
     * Rebuilt by load before every test and then changed by single tests before they query. The
     * plugin reads it through the ReportQueryParam built in query.
     */
    private FilterInfo filter;

    @BeforeEach
    void load() throws Exception {
        // Reloads the example so rows that one test inserts or deletes do not reach the next.
        DB.load("aging.sql");
        filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 20L);
        filter.addFilterItem("periodtype", 30L);
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("bookeddate", date("2023-03-31"));
        filter.addFilterItem("expiredate", date("2023-03-31"));
        filter.addFilterItem("showbyexpiredate", true);
        filter.addFilterItem("showbyamount", true);
        filter.addFilterItem("showorg", true);
        // Bounds 30 and 60 give the three overdue buckets seen in the expected rows: overdue0 for
        // 1 to 30 days, overdue1 for 31 to 60 and overdue2 for over 60. Bound 30 gives undue0 for
        // day 0 up to 30 days ahead and undue1 for anything further ahead.
        filter.addFilterItem("OVERDUERANGE", Arrays.asList(30, 60));
        filter.addFilterItem("UNDUERANGE", Arrays.asList(30));
        // Called with no ids, the f0001 item holds an empty set. Under it the expected rows cover
        // both customers, 9001 and 9002.
        customers();
    }

    static java.util.Date date(String text) throws Exception {
        // Parses in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private void customers(Long... ids) {
        // Clearing first leaves exactly one f0001 item, so a second call replaces the customer
        // choice instead of adding to it.
        filter.getFlexFilterItems().clear();
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(Arrays.asList(ids))));
    }

    static void execute(String sql) throws SQLException {
        // The statement is closed by try-with-resources; the connection is left open.
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    /** A current-account item of 1122 booked 2023-01-01. */
    static void item(long id, long assgrp, String bizDate, String expireDate, String dc, int amount, String biznum)
            throws SQLException {
        // Every row gets org 100, book type 10, account table 20 and currency 1 so that it matches
        // the filter from load. voucherid reuses id, the same amount goes into amountfor and
        // amountlocal, and a null expireDate is written as SQL NULL. dc is "1" for a debit item
        // and "-1" for a payment, as the payment test uses it.
        execute("INSERT INTO gl_acccurrent (id, org, booktype, accounttable, account, currency, assgrp, voucherid,"
                + " bizdate, bookeddate, expiredate, entrydc, amountfor, amountlocal, biznum) VALUES (" + id
                + ", 100, 10, 20, 1122, 1, " + assgrp + ", " + id + ", '" + bizDate + "', '2023-01-01', "
                + (expireDate == null ? "NULL" : "'" + expireDate + "'") + ", '" + dc + "', " + amount + ", " + amount
                + ", '" + biznum + "')");
    }

    /** The rows, each as "field value ..." of the given fields. */
    static List<String> rows(DataSet ds, String... fields) {
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                Object value = row.get(field);
                // Amounts lose trailing zeros so 250.00 compares as 250. A null value becomes the
                // text null, as in the total row's customer and org.
                text.append(text.length() == 0 ? "" : " ").append(value instanceof BigDecimal
                        ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * Set by every query so that layOut asks the same instance that ran that query's filter.
     */
    private AgingScheduleRightPlugin plugin;

    private DataSet query() throws Throwable {
        // Picks account 1122, the only account the tree test shows under the root.
        return query(BusinessDataServiceHelper.loadSingleFromCache(1122L, "bd_accountview"));
    }

    /** Queries with the given node picked in the account tree (null: nothing picked). */
    private DataSet query(Object picked) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // A new plugin for every call, kept in the field for layOut.
        plugin = new AgingScheduleRightPlugin();
        plugin.setQueryParam(param);
        return plugin.query(param, picked);
    }

    private List<String> buckets() throws Throwable {
        // The field order fixes the order of values in each expected string. It runs customer
        // value, currency and org, then the two undue buckets and their total, the three overdue
        // buckets and their total, the balance, and rowtype (1 per customer, 2 for the grand
        // total).
        return rows(query(), "assval_f0001", "currencyid", "orgname", "undue0", "undue1", "unduetotal", "overdue0",
                "overdue1", "overdue2", "overduetotal", "baltotal", "rowtype");
    }

    /** {@link #layOut()} after a query of account 1122. */
    private List<String> columns() throws Throwable {
        // The query must run first, since layOut reads the plugin it created.
        query();
        return layOut();
    }

    /** The keys of the top-level columns (not groups) the plug-in lays out from its form's design. */
    private List<String> layOut() throws IOException {
        List<String> keys = new ArrayList<>();
        // The form's designed columns go in and the plugin returns the ones it shows.
        for (AbstractReportColumn column : plugin.getColumns(ReportExample.formColumns(AgingScheduleRightPlugin.class))) {
            if (column instanceof ReportColumn) {
                keys.add(((ReportColumn) column).getFieldKey());
            }
        }
        return keys;
    }

    @Test
    void orgColumnAfterTheCurrencyOnlyWhenOrgsAreShown() throws Throwable {
        // With showorg on, orgname comes right after currencyname; turning it off removes only
        // that column.
        assertEquals(Arrays.asList("assval_f0001", "currencyid", "currencyname", "orgname", "baltotal", "unduetotal",
                "overduetotal"), columns());
        filter.addFilterItem("showorg", false);
        assertEquals(Arrays.asList("assval_f0001", "currencyid", "currencyname", "baltotal", "unduetotal",
                "overduetotal"), columns());
    }

    @Test
    void nothingPickedGivesAnEmptyReportWithoutTheOrgColumn() throws Throwable {
        // A null pick gives no rows, and the layout then leaves out orgname even though showorg is
        // still true from load.
        assertEquals(Arrays.asList(), rows(query(null), "accountid"));
        assertEquals(Arrays.asList("currencyid", "currencyname", "baltotal", "unduetotal", "overduetotal"), layOut());
    }

    @Test
    void exportOfAParentWithoutCheckedLeavesIsEmpty() throws Throwable {
        // Adds account 1120 as a level-1, non-leaf account under parent 0, with no child accounts
        // in the data.
        execute("INSERT INTO bd_accountview (id, masterid, \"number\", name, \"level\", isleaf, dc, accounttable, "
                + "accounttype, parent, startdate, enddate) VALUES (1120, 1120, '1120', 'Receivables', 1, FALSE, '1', "
                + "20, 12, 0, '2000-01-01', '2099-12-31')");
        filter.addFilterItem("QUERY_TYPE", 1);
        // The pick is an array holding only that parent, and the result has no rows.
        assertEquals(Arrays.asList(), rows(query(new DynamicObject[] {
            BusinessDataServiceHelper.loadSingleFromCache(1120L, "bd_accountview")}), "accountid"));
    }

    @Test
    void treeHasTheAccountsWithReciprocalItems() throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        List<String> nodes = new ArrayList<>();
        for (TreeNode node : new AgingTreeLeftRpt().query(param, null)) {
            // Each node is written as id<parentid then the text, with open added when the node is
            // opened.
            nodes.add(node.getId() + "<" + node.getParentid() + " " + node.getText() + (node.getIsOpened() ? " open" : ""));
        }
        // Root node 0 has no parent and is opened, and account 1122 hangs under it.
        assertEquals(Arrays.asList("0<null 科目 open", "1122<0 1122 Accounts receivable open"), nodes);
    }

    @Test
    void bucketsByExpiryDatePerCustomerAndCurrency() throws Throwable {
        // At 03-31, A (200, due 01-31) is 59 days overdue and lands in overdue1. B (100 - 40 = 60,
        // due 03-20) is 11 days overdue and lands in overdue0. C (50, due 04-10) is 10 days ahead
        // and lands in undue0. So 9001 shows 50 undue plus 200 overdue for a balance of 250, 9002
        // shows 60, and the total row has 50 undue, 260 overdue and 310 in all.
        assertEquals(Arrays.asList(
                "9001 1 Org A 50 0 50 0 200 0 200 250 1",
                "9002 1 Org A 0 0 0 60 0 0 60 60 1",
                "null 1 null 50 0 50 60 200 0 260 310 2"), buckets());
    }

    @Test
    void bucketsByBusinessDateAndForOneCustomer() throws Throwable {
        filter.addFilterItem("showbyexpiredate", false);
        // Aged by business date, all 250 of customer 9001 is overdue: 50 in the first overdue
        // bucket and 200 beyond 60 days. 9002 is left out by the customer filter.
        customers(9001L);
        assertEquals(Arrays.asList(
                "9001 1 Org A 0 0 0 50 0 200 250 250 1",
                "null 1 null 0 0 0 50 0 200 250 250 2"), buckets());
    }

    @Test
    void dayZeroIsUndueAndEachEdgeFallsInItsBucket() throws Throwable {
        // Starts from an empty table so only the eight items below count; group 7001 shows as 9001
        // in the rows.
        execute("DELETE FROM gl_acccurrent");
        // days past due at 03-31: 0, -30, -31 | 1, 30, 31, 60, 61
        String[] due = {"2023-03-31", "2023-04-30", "2023-05-01", "2023-03-30", "2023-03-01", "2023-02-28",
            "2023-01-30", "2023-01-29"};
        for (int i = 0; i < due.length; i++) {
            // Amount 1<<i (1, 2, 4 … 128) gives each item its own bit, so every bucket total shows
            // which items fell in it. undue0 3 is days 0 and -30, undue1 4 is day -31, overdue0 24
            // is days 1 and 30, overdue1 96 is days 31 and 60, and overdue2 128 is day 61;
            // together they make 255.
            item(i + 1, 7001, "2023-01-01", due[i], "1", 1 << i, "INV" + i);
        }
        assertEquals(Arrays.asList(
                "9001 1 Org A 3 4 7 24 96 128 248 255 1",
                "null 1 null 3 4 7 24 96 128 248 255 2"), buckets());
    }

    @Test
    void paymentsWriteOffOldestItemsFirstAndSettledCustomersDrop() throws Throwable {
        execute("DELETE FROM gl_acccurrent");
        // Group 7002 gets debits INV1 100 and INV2 30 plus a 120 payment on INV1, and group 7001
        // gets INV3 50 and a matching 50 payment. By amount, 10 of INV2 stays open, due 03-25,
        // which is 6 days overdue and so falls in overdue0.
        item(1, 7002, "2023-01-01", "2023-03-20", "1", 100, "INV1");
        item(2, 7002, "2023-02-01", "2023-03-25", "1", 30, "INV2");
        item(3, 7002, "2023-01-15", null, "-1", 120, "INV1");
        item(4, 7001, "2023-01-02", "2023-02-01", "1", 50, "INV3");
        item(5, 7001, "2023-01-20", null, "-1", 50, "INV3");
        // by amount: 120 pays INV1 and 20 of INV2; C001 is settled
        assertEquals(Arrays.asList(
                "9002 1 Org A 0 0 0 10 0 0 10 10 1",
                "null 1 null 0 0 0 10 0 0 10 10 2"), buckets());
        // by business number: the payment settles INV1 and leaves 20 paid in advance (due on its date)
        filter.addFilterItem("showbyamount", false);
        // The 20 left over is aged from its business date 01-15, which is 75 days back, so it
        // shows as -20 in overdue2. INV2's 30 is 6 days overdue in overdue0, and the total stays
        // 10.
        assertEquals(Arrays.asList(
                "9002 1 Org A 0 0 0 30 0 -20 10 10 1",
                "null 1 null 0 0 0 30 0 -20 10 10 2"), buckets());
    }
}
