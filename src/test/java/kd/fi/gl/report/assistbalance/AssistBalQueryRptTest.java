/*
 * Runs the assist-dimension balance report, AssistBalQueryRpt, over data.sql and sometimes
 * example/assistbalance.sql, and writes each result row as the chosen columns joined by spaces.
 * The set-up gives a base-currency filter for org 100, book 10, account table 20, period 20230001
 * and account level 1, and flex() adds the dimension values to report on. The tests cover totals,
 * parent accounts, the balance side, nested currency and measure-unit subtotals, tree dimensions
 * read from a style in the distributed report cache, the row limit from a system property, refusal
 * without a dimension, and the older plug-in. Some tests change the tables with raw SQL before
 * querying.
 */
package kd.fi.gl.report.assistbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.vo.AssistTreeStyleVO;

/**
 * The assist-dimension balance report over the example data (and the extra data of
 * example/assistbalance.sql).
 */
class AssistBalQueryRptTest {

    /**
     * Row type, assist value and account number, then debit and credit pairs in local currency for
     * the year's opening balance, the period's opening balance, the period, the year to date and
     * the closing balance.
     */
    private static final String LOCAL = "_rowtype,assval,number,yearbegindebitlocal,yearbegincreditlocal,"
            + "begindebitlocal,begincreditlocal,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal,enddebitlocal,"
            + "endcreditlocal";

    private FilterInfo filter;

    @BeforeEach
    void load() {
        DB.load("data.sql");
        filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 20L);
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
        filter.addFilterItem("accountlevel", 1L);
    }

    /**
     * Adds one flex filter item per call. With no values, as in flex("f0001"), both January
     * customers come back, so an empty set selects every value of the dimension; duplicate values
     * collapse in the HashSet.
     */
    private void flex(String flexField, Object... values) {
        filter.getFlexFilterItems().add(new FilterItemInfo(flexField, new HashSet<>(Arrays.asList(values))));
    }

    /** The report's rows as text: the listed columns, tab-separated. */
    private List<String> rows(String columns) throws Throwable {
        return rows(new AssistBalQueryRpt(), columns);
    }

    /** The rows of the given plug-in of the report. */
    private List<String> rows(AbstractReportListDataPlugin plugin, String columns) throws Throwable {
        // Each call sets a new query param on the plug-in before query. getColumns is called with
        // an empty list and its return value is not read.
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        plugin.setQueryParam(param);
        DataSet result = plugin.query(param, null);
        plugin.getColumns(new ArrayList<>());
        List<String> rows = new ArrayList<>();
        for (Row row : result) {
            StringBuilder line = new StringBuilder();
            for (String column : columns.split(",")) {
                Object value = row.get(column);
                // Joins values with single spaces, but the first value gets none while the line is
                // still empty. BigDecimals lose trailing zeros, so 500.00 becomes "500"; empty
                // values leave double spaces, as in "Total  ", and nulls print as "null".
                line.append(line.length() == 0 ? "" : " ").append(value instanceof BigDecimal
                        ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
            }
            rows.add(line.toString());
        }
        return rows;
    }

    private static void execute(String sql) throws SQLException {
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    @Test
    void customerBalancesOfJanuaryWithTheirTotal() throws Throwable {
        // January per customer: 9001 opens at 500 and gets a debit of 200, so it ends at 700; 9002
        // opens at 100 and gets a credit of 40, so it ends at 60. The total row adds them to 600
        // opening and 760 closing.
        flex("f0001");
        assertEquals(Arrays.asList(
                "Account 9001 1122 500 0 500 0 200 0 200 0 700 0 1122 0 1 Accounts receivable",
                "Account 9002 1122 100 0 100 0 0 40 0 40 60 0 1122 0 1 Accounts receivable",
                "Total   600 0 600 0 200 40 200 40 760 0 0 0 1 合计"),
                rows(LOCAL + ",account,orgid,currencylocalid,name"));
    }

    @Test
    void parentAccountsSumTheirChildrenAndCountOnceInTheTotal() throws Throwable {
        // At level 2, 2202 carries the same amounts as its child 220201, yet the total shows a
        // credit of 700, not 1400, because the parent and child are counted only once. At level 1
        // with leaves only, the rows are the leaf accounts 1122 and 220201 and the total.
        DB.load("example/assistbalance.sql");
        filter.addFilterItem("accountlevel", 2L);
        flex("f0001", 9002L);
        assertEquals(Arrays.asList(
                "Account 9002 1122 100 0 100 0 0 40 0 40 60 0",
                "Account 9002 2202 0 700 0 700 70 0 70 0 0 630",
                "Account 9002 220201 0 700 0 700 70 0 70 0 0 630",
                "Total   100 700 100 700 70 40 70 40 60 630"), rows(LOCAL));
        filter.addFilterItem("accountlevel", 1L);
        filter.addFilterItem("showleafaccount", true);
        assertEquals(Arrays.asList("Account 9002 1122", "Account 9002 220201", "Total  "), rows("_rowtype,assval,number"));
    }

    @Test
    void balancesGoToTheSideOfTheirSignUnlessShownByTheAccountsSide() throws Throwable {
        // Balance row 3 belongs to customer 9002, as the result shows. Its negative opening of
        // -100 and closing of -140 on a debit-side account move to the credit columns as 100 and
        // 140, and the total does the same.
        execute("UPDATE gl_balance SET beginlocal = -100, endlocal = -140 WHERE id = 3");
        flex("f0001", 9002L);
        assertEquals(Arrays.asList("Account 9002 0 100 0 100 0 140", "Total  0 100 0 100 0 140"),
                rows("_rowtype,assval,yearbegindebitlocal,yearbegincreditlocal,begindebitlocal,begincreditlocal,"
                        + "enddebitlocal,endcreditlocal"));
        // The org's parameter keeps the balance on the debit account's side; the filter's showbydc keeps
        // the total from re-siding the account rows it sums.
        execute("INSERT INTO gl_sysparam (id, org, \"key\", \"value\") VALUES (1, 100, 'p_showbyaccountdc', 'true')");
        filter.addFilterItem("showbydc", true);
        assertEquals(Arrays.asList("Account 9002 -100 0 -100 0 -140 0", "Total  -100 0 -100 0 -140 0"),
                rows("_rowtype,assval,yearbegindebitlocal,yearbegincreditlocal,begindebitlocal,begincreditlocal,"
                        + "enddebitlocal,endcreditlocal"));
    }

    @Test
    void anAccountWithRowsOfItsOwnAndOfItsChildCountsTheChildOnceInTheAccountsAbove() throws Throwable {
        // 220201 keeps its own row and gets a child 22020104 (whose id hashes before its parent's) with a credit of 40.
        DB.load("example/assistbalance.sql");
        // 220201 becomes a parent; the new level-3 account 22020104 is added as a leaf with a
        // credit of 40 and a closing balance of -40 under assist group 7003.
        execute("UPDATE bd_accountview SET isleaf = FALSE WHERE id = 220201");
        execute("INSERT INTO bd_accountview (id, masterid, \"number\", name, fullname, longnumber, \"level\", isleaf, dc, "
                + "isassist, isqty, accheck, accounttable, accounttype, parent, startdate, enddate, iscash, isbank, "
                + "iscasheq, pltype, createorg) VALUES (22020104, 22020104, '22020104', 'Services', 'Services', "
                + "'2202.220201.22020104', 3, TRUE, '-1', TRUE, FALSE, FALSE, 20, 12, 220201, '2000-01-01 00:00:00', "
                + "'2099-12-31 00:00:00', FALSE, FALSE, FALSE, '0', 100)");
        execute("INSERT INTO bd_accountview_checkitementry (id, pid, asstactitem, enaccheck) VALUES (1, 22020104, 501, FALSE)");
        execute("INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, "
                + "endperiod, \"count\", beginlocal, beginfor, beginqty, debitlocal, debitfor, debitqty, creditlocal, "
                + "creditfor, creditqty, yeardebitlocal, yeardebitfor, yeardebitqty, yearcreditlocal, yearcreditfor, "
                + "yearcreditqty, endlocal, endfor, endqty) VALUES (9, 100, 10, 20, 22020104, 1, 0, 7003, 20230001, "
                + "99999999, 1, 0, 0, 0, 0, 0, 0, 40, 40, 0, 0, 0, 0, 40, 40, 0, -40, -40, 0)");
        // Level 3 is needed for 22020104 to get a row of its own.
        filter.addFilterItem("accountlevel", 3L);
        flex("f0001", 9001L);
        // 2202 shows the same 190 and 490 as 220201, so the child's 40 is counted once in each
        // account above it and not added a second time on the way up.
        assertEquals(Arrays.asList("Account 9001 2202 190 490", "Account 9001 220201 190 490",
                "Account 9001 22020104 40 40"),
                filterRows(rows("_rowtype,assval,number,creditlocal,endcreditlocal"), "2202", "220201", "22020104"));
    }

    @Test
    void currencyAndMeasureUnitSubtotalsNestUnderTheAccountAndTotalsSplitByCurrency() throws Throwable {
        // All currencies with quantities on dimension f0003: each account row for P1 and P2 is
        // followed by a Currency subtotal and a MeasureUnit subtotal for unit 61. The totals split
        // into one row per currency, 450 and 630 in local currency.
        DB.load("example/assistbalance.sql");
        filter.addFilterItem("accountlevel", 2L);
        filter.addFilterItem("currency", "allcurrency");
        filter.addFilterItem("showqty", true);
        flex("f0003");
        assertEquals(Arrays.asList(
                "Account P1 220201 0 0  450 0 450 0 0",
                "Currency P1 220201 1 0  450 0 450 0 0",
                "MeasureUnit P1 220201 1 61 Piece 450 0 450 0 15",
                "Account P2 220201 0 0  630 0 90 0 0",
                "Currency P2 220201 2 0  630 0 90 0 0",
                "MeasureUnit P2 220201 2 61 Piece 630 0 90 0 2",
                "Total   0 0  450 0 450 0 0",
                "Total   0 0  630 0 90 0 0"),
                filterRows(rows("_rowtype,assval,number,currencyid,measureunit,measureunitname,endcreditlocal,"
                        + "enddebitfor,endcreditfor,enddebitqty,endcreditqty"), "220201", "Total"));
    }

    /**
     * Keeps, in order, each row that contains a mark with a space on both sides or starts with it,
     * and adds a row only once because of the break. The spaces stop "2202" from matching a row
     * for 220201, while startsWith catches the "Total" rows.
     */
    private static List<String> filterRows(List<String> rows, String... marks) {
        List<String> kept = new ArrayList<>();
        for (String row : rows) {
            for (String mark : marks) {
                if (row.contains(" " + mark + " ") || row.startsWith(mark)) {
                    kept.add(row);
                    break;
                }
            }
        }
        return kept;
    }

    @Test
    void changesNotYetFoldedInCountCarryForwardsCanBeTakenOutAndZeroBalancesLeftOut() throws Throwable {
        DB.load("example/assistbalance.sql");
        // January to February for customers 9001 and 9003. Account 6002 has 300 on both sides and
        // ends at zero.
        filter.addFilterItem("endperiod", 20230002L);
        flex("f0001", 9001L, 9003L);
        assertEquals(Arrays.asList("Account 9001 1122 500 0 500 0 250 0 250 0 750 0",
                "Account 9001 2202 0 300 0 300 0 150 0 150 0 450",
                "Account 9001 6002 0 0 0 0 300 300 300 300 0 0",
                "Account 9003 1122 80 0 80 0 0 80 0 80 0 0",
                "Total   580 300 580 300 550 530 550 530 750 450"), rows(LOCAL));
        // With issubstractpl the 300 debit on 6002 leaves the period and year-to-date columns, so
        // 6002 ends with a credit balance of 300.
        filter.addFilterItem("issubstractpl", true);
        assertEquals("Account 9001 6002 0 0 0 0 0 300 0 300 0 300", rows(LOCAL).get(2));
        filter.addFilterItem("issubstractpl", false);
        // With balancezero the rows that end at zero, 6002 for 9001 and 1122 for 9003, are left
        // out.
        filter.addFilterItem("balancezero", true);
        assertEquals(Arrays.asList("Account 9001 1122", "Account 9001 2202", "Total  "), rows("_rowtype,assval,number"));
        filter.getFlexFilterItems().clear();
        // A dimension value with no data gives no rows at all, not even a total row.
        flex("f0003", "P9");
        assertEquals(new ArrayList<>(), rows(LOCAL));
    }

    @Test
    void valuesOfATreeDimensionGetRowsForTheirGroupsDownToTheChosenLevel() throws Throwable {
        DB.load("example/assistbalance.sql");
        flex("f0001", 9001L, 9002L, 9003L);
        filter.addFilterItem("showbydc", true);
        // The report reads this style as JSON from the report cache under the key
        // AssistRptTxtFilterPlugin_param, so the style has to be in the cache before the query.
        AssistTreeStyleVO style = new AssistTreeStyleVO();
        style.setAssistProp("f0001");
        style.setEntityId("bd_customer");
        style.setCategory(1L);
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        try {
            cache.put("AssistRptTxtFilterPlugin_param", SerializationUtils.toJsonString(style));
            String columns = "assval,number,treeparent,treelevel,treeleaf,enddebitlocal,endcreditlocal";
            // Customers hang under their groups: 81 at level 1, 82 under it at level 2, and 9001
            // and 9003 as leaves at level 3. Group 81 closes at 700, which is 9001's 700 plus
            // 9003's 0, and 83 holds 9002's 60.
            assertEquals(Arrays.asList("81 1122 null 1 0 700 0", "82 1122 81 2 0 700 0", "9001 1122 82 3 1 700 0",
                    "9003 1122 82 3 1 0 0", "83 1122 null 1 0 60 0", "9002 1122 83 2 1 60 0"),
                    filterRows(rows(columns), "1122"));
            // Show type SpecificLevel with level 1 keeps only the level-1 group rows 81 and 83.
            style.setShowType(AssistShowType.SpecificLevel.getValue());
            style.setSpecificLevel(1);
            cache.put("AssistRptTxtFilterPlugin_param", SerializationUtils.toJsonString(style));
            assertEquals(Arrays.asList("81 1122 null 1 0 700 0", "83 1122 null 1 0 60 0"),
                    filterRows(rows(columns), "1122"));
        } finally {
            // Runs whether or not the assertions pass, so this style does not stay in the shared
            // cache for later tests.
            cache.put("AssistRptTxtFilterPlugin_param", "");
        }
    }

    @Test
    void anOrgWithABookOfItsOwnKeepsItsTotalWhenOrgsAreShown() throws Throwable {
        flex("f0001");
        // With orgs shown, the customer rows and the total are unchanged: 700 plus 60 makes 760.
        filter.addFilterItem("showorg", true);
        assertEquals(Arrays.asList("Account 9001 700", "Account 9002 60", "Total  760"),
                rows("_rowtype,assval,enddebitlocal"));
    }

    @Test
    void theRowLimitCutsDetailRowsButKeepsTheTotals() throws Throwable {
        flex("f0001");
        // A size of 1 keeps only the first detail row, but the total still includes the row that
        // was cut: 760, not 700. The property is cleared in finally so other tests run without the
        // limit.
        System.setProperty("fi.gl.report.assistbalance.showsize", "1");
        try {
            assertEquals(Arrays.asList("Account 9001 700", "Total  760"), rows("_rowtype,assval,enddebitlocal"));
        } finally {
            System.clearProperty("fi.gl.report.assistbalance.showsize");
        }
    }

    @Test
    void aQueryWithoutAssistDimensionIsRefused() {
        // A query with no flex item fails before any row comes back, and the message is compared
        // exactly.
        KDBizException error = assertThrows(KDBizException.class, () -> rows(LOCAL));
        assertEquals("请至少选择一个核算维度。", error.getMessage());
    }

    @Test
    void theOlderPlugInWithoutAssistDimensionSumsTheAccounts() throws Throwable {
        // The older plug-in needs no dimension and sums by account. Its last row, with account 0,
        // adds the debits 1200 and 760 to 1960 and keeps the credit of 360.
        assertEquals(Arrays.asList("1001 1001 1200 0", "1122 1122 760 0", "6001 6001 0 360", "0  1960 360"),
                rows(new AssistBalQueryRptOld(), "account,number,enddebitlocal,endcreditlocal"));
    }
}
