/*
 * Checks three reports against the assist example data: the assist summary
 * (AssistTotalTreeRightQueryRpt) and the left value list and right detail of the assist
 * reconciliation (ACAccountCheckLeftQueryRpt, ACAccountCheckRightQueryRpt). load reloads the data
 * and builds a January 2023 filter with an f0001 flex item. Each test may change the tables
 * through execute or add filter items, and then query hands the filter to a plugin while rows
 * turns the result into space-joined strings. Summary tests add their filter items through
 * summaryFilter, and detail tests through pickedValue, which also builds the customer to pick.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The assist summary and the assist reconciliation (left value list, right detail) over the
 * example data, customers C001 (group 7001) and C002 (group 7002) on account 1122.
 */
class AssistReportsTest {

    /**
     * Rebuilt before every test. The helpers summaryFilter and pickedValue add items to it, so the
     * order of calls within a test matters.
     */
    private FilterInfo filter;

    @BeforeEach
    void load() {
        // Reloads the example so table edits made by one test do not reach the next.
        DB.load("assist.sql");
        filter = new FilterInfo();
        // org and startperiod are passed as loaded DynamicObjects, while booktype and endperiod
        // are passed as bare ids.
        filter.addFilterItem("org", BusinessDataServiceHelper.loadSingleFromCache(100L, "bos_org"));
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 20L);
        filter.addFilterItem("startperiod", BusinessDataServiceHelper.loadSingleFromCache(20230001L, "bd_period"));
        filter.addFilterItem("endperiod", 20230001L);
        filter.addFilterItem("currency", "basecurrency");
        // An f0001 item with an empty set names the assist dimension. The left list fails without
        // it, as reconciliationLeftNeedsAnAssistItem shows.
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>()));
    }

    private DataSet query(kd.bos.entity.report.AbstractReportListDataPlugin plugin, Object selected) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // The plugin gets the same param it is then queried with.
        plugin.setQueryParam(param);
        return plugin.query(param, selected);
    }

    /**
     * The rows, each as the values of the fields joined by spaces (amounts plain).
     */
    private static List<String> rows(DataSet result, String... fields) {
        List<String> rows = new ArrayList<>();
        for (Row row : result) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                Object value = row.get(field);
                // Amounts lose trailing zeros so 700.00 compares as 700, and null values print as
                // null.
                values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                        : String.valueOf(value));
            }
            rows.add(String.join(" ", values));
        }
        return rows;
    }

    private static void execute(String sql) throws SQLException {
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    private void summaryFilter() {
        // Period type and account level 1 serve only the summary tests; the detail tests set their
        // own period type in pickedValue.
        filter.addFilterItem("periodtype", BusinessDataServiceHelper.loadSingleFromCache(30L, "bd_periodtype"));
        filter.addFilterItem("accountlevel", "1");
    }

    @Test
    void summaryWorkedExampleAccountRowAndPeriodTotal() throws Throwable {
        summaryFilter();
        // Account row: opening 500 plus debit 200 less credit 0 gives 700, and the year columns
        // match the single January period. The total row (account 0, rowtype 2) sums debit and
        // credit but leaves opening and end null.
        assertEquals(Arrays.asList("1122 0 20230001 500 200 0 200 0 700 1 1122 1",
                "0 0 20230001 null 200 0 200 0 null 0 null 2"),
                rows(query(new AssistTotalTreeRightQueryRpt(), Collections.singletonMap("f0001", 9001L)),
                        "accountid", "currencyid", "periodid", "beginlocal", "debitlocal", "creditlocal",
                        "yeardebitlocal", "yearcreditlocal", "endlocal", "accountlevel", "accountnumber", "rowtype"));
    }

    @Test
    void summaryBalanceZeroDropsZeroAccountsAndTheirTotal() throws Throwable {
        summaryFilter();
        // Customer 9002's group 7002 now ends at 0.
        execute("UPDATE gl_balance SET endlocal = 0 WHERE assgrp = 7002");
        filter.addFilterItem("balancezero", true);
        // With balancezero on, 9002's only account row is dropped and its total row with it,
        // leaving no rows.
        assertEquals(Collections.emptyList(), rows(query(new AssistTotalTreeRightQueryRpt(),
                Collections.singletonMap("f0001", 9002L)), "accountid"));
        filter.addFilterItem("balancezero", false);
        // With it off the zero account row comes back, and the total row shows its end as null.
        assertEquals(Arrays.asList("1122 0", "0 null"), rows(query(new AssistTotalTreeRightQueryRpt(),
                Collections.singletonMap("f0001", 9002L)), "accountid", "endlocal"));
    }

    @Test
    void summaryWithoutPLCarryForwardLeavesItsEntriesOut() throws Throwable {
        summaryFilter();
        // Adds voucher 5006 with a 10 debit on group 7001, and raises the balance to match: debit
        // and year debit 210, end 710.
        execute("INSERT INTO gl_voucher VALUES (5006, 100, 10, 20230001, '0006', 'C', '1', 801, '2023-01-31 00:00:00',"
                + " '2023-01-31 00:00:00')");
        execute("INSERT INTO gl_voucher_entries (id, pid, seq, account, currency, localrate, entrydc, debitlocal,"
                + " creditlocal, debitori, creditori, quantity, measureunit, assgrp) VALUES (50061, 5006, 1, 1122, 1, 1,"
                + " '1', 10, 0, 10, 0, 0, 0, 7001)");
        execute("UPDATE gl_balance SET debitlocal = 210, yeardebitlocal = 210, endlocal = 710 WHERE assgrp = 7001");
        filter.addFilterItem("issubstractpl", true);
        // With issubstractpl on, the 10 is taken back out of debit and year debit, which return to
        // 200. The end keeps the stored 710, and the total row follows the debits.
        assertEquals(Arrays.asList("1122 200 200 710", "0 200 200 null"),
                rows(query(new AssistTotalTreeRightQueryRpt(), Collections.singletonMap("f0001", 9001L)),
                        "accountid", "debitlocal", "yeardebitlocal", "endlocal"));
    }

    @Test
    void reconciliationLeftListsValuesWithBalancesOnly() throws Throwable {
        ACAccountCheckLeftQueryRpt left = new ACAccountCheckLeftQueryRpt();
        // One row per assist value that has a balance: 9001 and 9002.
        assertEquals(Arrays.asList("9001", "9002"), rows(query(left, null), "f0001"));
        // getColumns called on an empty list puts f0001 first.
        assertEquals("f0001", ((kd.bos.entity.report.ReportColumn) left.getColumns(new ArrayList<>()).get(0))
                .getFieldKey());
    }

    @Test
    void reconciliationLeftZeroFiltersDropValues() throws Throwable {
        execute("UPDATE gl_balance SET endlocal = 0 WHERE assgrp = 7002");
        // With 7002 ending at 0 and balancezero on, 9002 drops out.
        filter.addFilterItem("balancezero", true);
        assertEquals(Arrays.asList("9001"), rows(query(new ACAccountCheckLeftQueryRpt(), null), "f0001"));
        // 7002 then loses its voucher entries too. nodisplayforzero alone still drops 9002, which
        // now has a zero balance and no entries.
        execute("DELETE FROM gl_voucher_entries WHERE assgrp = 7002");
        filter.addFilterItem("balancezero", false);
        filter.addFilterItem("nodisplayforzero", true);
        assertEquals(Arrays.asList("9001"), rows(query(new ACAccountCheckLeftQueryRpt(), null), "f0001"));
    }

    @Test
    void reconciliationLeftNeedsAnAssistItem() {
        filter.getFlexFilterItems().clear();
        // The failure comes wrapped, so the message is checked on the cause.
        KDBizException error = assertThrows(KDBizException.class, () -> query(new ACAccountCheckLeftQueryRpt(), null));
        assertEquals("flexfield item is empty", error.getCause().getMessage());
    }

    private DynamicObject pickedValue(long customer) {
        // Sets the items the right-hand detail needs as a side effect: period type, account 1122
        // and January dates. A test that wants other dates must set them after calling this.
        filter.addFilterItem("periodtype", 30L);
        filter.addFilterItem("account1", BusinessDataServiceHelper.loadSingleFromCache(1122L, "bd_accountview"));
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            filter.addFilterItem("daterange_startdate", day.parse("2023-01-01"));
            filter.addFilterItem("daterange_enddate", day.parse("2023-01-31"));
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> row = new HashMap<>();
        row.put("f0001", BusinessDataServiceHelper.loadSingleFromCache(customer, "bd_customer"));
        // The pick is a DynamicObject built from a map that holds the customer under f0001, the
        // left list's column key.
        return new DynamicObject(null, row);
    }

    @Test
    void reconciliationRightWorkedExampleWithNoticeStatus() throws Throwable {
        // Row 1 is the opening at 500. Row 2 is the January voucher, whose 200 debit brings the
        // balance to 700 with checkstatus 1. Rows 3 and 4 are the period and year totals with
        // checkstatus 0, and the opening has checkstatus null.
        assertEquals(Arrays.asList("1 期初余额 0 0 500 null", "2 sale on credit 200 0 700 1",
                "3 本期合计 200 0 700 0", "4 本年累计 200 0 700 0"),
                rows(query(new ACAccountCheckRightQueryRpt(), pickedValue(9001L)), "rowtype", "desc", "debitlocal",
                        "creditlocal", "endlocal", "checkstatus"));
    }

    @Test
    void reconciliationRightOnlyOpenItemsKeepsVouchersOfOpenCurrentItems() throws Throwable {
        // With noverificationvch on, 9001 keeps its voucher row, but 9002 loses its row 2 and
        // shows 100 in every row that remains.
        filter.addFilterItem("noverificationvch", true);
        assertEquals(Arrays.asList("1 500", "2 700", "3 700", "4 700"),
                rows(query(new ACAccountCheckRightQueryRpt(), pickedValue(9001L)), "rowtype", "endlocal"));
        assertEquals(Arrays.asList("1 100", "3 100", "4 100"),
                rows(query(new ACAccountCheckRightQueryRpt(), pickedValue(9002L)), "rowtype", "endlocal"));
    }

    @Test
    void reconciliationRightOpensAtZeroForVouchersWithoutBalances() throws Throwable {
        // Without a balance row for group 7001 the opening is 0, so the voucher's 200 alone makes
        // the end.
        execute("DELETE FROM gl_balance WHERE assgrp = 7001");
        assertEquals(Arrays.asList("1 0 0", "2 200 200", "3 200 200", "4 200 200"),
                rows(query(new ACAccountCheckRightQueryRpt(), pickedValue(9001L)), "rowtype", "debitlocal",
                        "endlocal"));
    }

    @Test
    void reconciliationRightHidingOptionsKeepBalancesWithVouchers() throws Throwable {
        DynamicObject picked = pickedValue(9001L);
        // Both hiding options give the same rows, since 9001 has vouchers.
        List<String> expected = Arrays.asList("1 0 500", "2 200 700", "3 200 700", "4 200 700");
        filter.addFilterItem("noochide", true);
        assertEquals(expected, rows(query(new ACAccountCheckRightQueryRpt(), picked), "rowtype", "debitlocal",
                "endlocal"));
        filter.addFilterItem("noochide", false);
        filter.addFilterItem("balancezerohide", true);
        assertEquals(expected, rows(query(new ACAccountCheckRightQueryRpt(), picked), "rowtype", "debitlocal",
                "endlocal"));
    }

    @Test
    void reconciliationRightHidingOptionsMatchAssistGroups() throws Throwable {
        // Alpha also in group 7004, with a balance of 50 and no vouchers
        execute("INSERT INTO gl_assist_bd (id, hg, asstype, assval) VALUES (4, 7004, 'f0001', 9001)");
        execute("INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period,"
                + " endperiod, beginlocal, beginfor, endlocal, endfor) VALUES (5, 100, 10, 20, 1122, 1, 0, 7004,"
                + " 20230001, 99999999, 50, 50, 50, 50)");
        DynamicObject picked = pickedValue(9001L);
        filter.addFilterItem("showqty", true);
        // With noochide on, group 7004's 50 is left out and the opening stays 500. With
        // balancezerohide on it is added, so the opening is 500 + 50 = 550 and every later end
        // rises by 50.
        filter.addFilterItem("noochide", true);
        assertEquals(Arrays.asList("1 0 500", "2 200 700", "3 200 700", "4 200 700"),
                rows(query(new ACAccountCheckRightQueryRpt(), picked), "rowtype", "debitlocal", "endlocal"));
        filter.addFilterItem("noochide", false);
        filter.addFilterItem("balancezerohide", true);
        assertEquals(Arrays.asList("1 0 550", "2 200 750", "3 200 750", "4 200 750"),
                rows(query(new ACAccountCheckRightQueryRpt(), picked), "rowtype", "debitlocal", "endlocal"));
    }

    @Test
    void reconciliationRightYearTotalGoesOnThroughAPeriodWithoutVouchers() throws Throwable {
        // pickedValue runs first because it sets January dates, which the lines below replace with
        // February's.
        DynamicObject picked = pickedValue(9002L);
        filter.addFilterItem("startperiod", BusinessDataServiceHelper.loadSingleFromCache(20230002L, "bd_period"));
        filter.addFilterItem("endperiod", 20230002L);
        filter.addFilterItem("daterange_startdate", java.sql.Date.valueOf("2023-02-01"));
        filter.addFilterItem("daterange_enddate", java.sql.Date.valueOf("2023-02-28"));
        // 9002 opens February at 60 with no vouchers, so there is no row 2 and the period total
        // has null debit and credit. The year total still carries January's credit of 40.
        assertEquals(Arrays.asList("1 0 0 60", "3 null null 60", "4 0 40 60"),
                rows(query(new ACAccountCheckRightQueryRpt(), picked), "rowtype", "debitlocal", "creditlocal",
                        "endlocal"));
    }

    @Test
    void reconciliationRightOpeningTakesInTheVouchersBeforeTheStartDate() throws Throwable {
        execute("INSERT INTO gl_voucher VALUES (5007, 100, 10, 20230002, '0007', 'C', '0', 801, '2023-02-05 00:00:00',"
                + " '2023-02-05 00:00:00'), (5008, 100, 10, 20230002, '0008', 'C', '0', 801, '2023-02-20 00:00:00',"
                + " '2023-02-20 00:00:00')");
        execute("INSERT INTO gl_voucher_entries (id, pid, seq, account, currency, localrate, entrydc, debitlocal,"
                + " creditlocal, debitori, creditori, quantity, measureunit, assgrp) VALUES (50071, 5007, 1, 1122, 1, 1,"
                + " '1', 30, 0, 30, 0, 0, 0, 7002), (50081, 5008, 1, 1122, 1, 1, '1', 5, 0, 5, 0, 0, 0, 7002)");
        DynamicObject picked = pickedValue(9002L);
        filter.addFilterItem("startperiod", BusinessDataServiceHelper.loadSingleFromCache(20230002L, "bd_period"));
        filter.addFilterItem("endperiod", 20230002L);
        // The start date 02-10 puts V7 into the opening (60 + 30 = 90), and V8 then brings rows 2
        // to 4 up to 95.
        filter.addFilterItem("daterange_startdate", java.sql.Date.valueOf("2023-02-10"));
        filter.addFilterItem("daterange_enddate", java.sql.Date.valueOf("2023-02-28"));
        // February opens at 60; V7 (30) is booked before the start date, V8 (5) inside the range
        assertEquals(Arrays.asList("1 0 90", "2 5 95", "3 5 95", "4 5 95"),
                rows(query(new ACAccountCheckRightQueryRpt(), picked), "rowtype", "debitlocal", "endlocal"));
    }

    @Test
    void reconciliationRightWithoutPickedValueIsEmpty() throws Throwable {
        // A null pick gives an empty DataSet.
        assertTrue(query(new ACAccountCheckRightQueryRpt(), null).isEmpty());
    }
}
