/*
 * Checks CashFlowQueryRpt against the cash-flow example data, both by period and by date range.
 * load sets org 100, book type 10 and January 2023. Tests then change the filter, switch to dates
 * with byDate or add February rows with addFebruary. query turns the result into short strings:
 * one per item row (keys: period amount/year amount) and one per cash account row
 * (begin/end/year). query also keeps the plugin so that getColumns can be checked afterwards.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;

/**
 * The cash-flow query over the example data plus example/cashflow.sql: item 3001 (cash from sales,
 * 200 in January, carried by the cash entries of V2 40, V3 260 and V4 -100), the profit item 3002
 * (net profit 360), org 200 (cash 300 to 350, item 3001 50 under assist group 7002) and the
 * virtual org 900 above orgs 100 and 200.
 */
class CashFlowQueryRptTest {

    private FilterInfo filter;
    /**
     * Set by query and used afterwards by the column checks.
     */
    private CashFlowQueryRpt plugin;

    @BeforeEach
    void load() {
        // Reloads the data so inserts and updates made by one test do not reach the next.
        DB.load("example/cashflow.sql");
        filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        // Start and end are both January by default; tests change them before they query.
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
    }

    /** Item rows as "item [org] [assgrp]: amount/year", account rows as "cash: begin/end/year". */
    private List<String> query() {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        plugin = new CashFlowQueryRpt();
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet once it has been read.
        try (DataSet result = plugin.query(param, null)) {
            // Every field before amount is a key (cfitem, then orgid and assgrp when those are
            // shown), and the loop prints them in order.
            int amount = result.getRowMeta().getFieldIndex("amount");
            for (Row row : result) {
                // Rows without cfitem are account rows, sorted by iscash, then isbank, and
                // otherwise counted as cash equivalents.
                if (row.get("cfitem") != null) {
                    StringBuilder keys = new StringBuilder();
                    for (int i = 0; i < amount; i++) {
                        keys.append(i == 0 ? "" : " ").append(row.get(i));
                    }
                    rows.add(keys + ": " + text(row, "amount") + "/" + text(row, "yearamount"));
                } else {
                    String kind = row.getBoolean("iscash") ? "cash" : row.getBoolean("isbank") ? "bank" : "casheq";
                    rows.add(kind + ": " + text(row, "beginlocal") + "/" + text(row, "endlocal") + "/"
                            + text(row, "yearlocal"));
                }
            }
        }
        return rows;
    }

    private static String text(Row row, String field) {
        // Trailing zeros are stripped so 1200.00 compares as 1200.
        return ((BigDecimal) row.get(field)).stripTrailingZeros().toPlainString();
    }

    private void byDate(String begin, String end) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // searchtype 2 makes the query use datebegin and dateend instead of the periods.
        filter.addFilterItem("searchtype", 2L);
        filter.addFilterItem("datebegin", format.parse(begin));
        filter.addFilterItem("dateend", format.parse(end));
    }

    private static void execute(String sql) throws SQLException {
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    /** February: item 3001 takes 30 more (its January row now ends there); item 3003 has only a 2022 row. */
    private static void addFebruary() throws SQLException {
        execute("UPDATE gl_cashflowbalance SET endperiod = 20230002 WHERE id = 1");
        execute("INSERT INTO gl_cashflowitem (id, masterid, \"number\", name, parent, isprefit) VALUES "
                + "(3003, 3003, 'CF03', 'other', 0, FALSE)");
        // Row 11's year amount is January's 200 plus 30, giving 230. Row 12 sits in period
        // 20220012 and never appears in the 2023 results below.
        execute("INSERT INTO gl_cashflowbalance (id, org, booktype, cfitem, assgrp, period, endperiod, amount, "
                + "yearamount) VALUES (11, 100, 10, 3001, 0, 20230002, 99999999, 30, 230), "
                + "(12, 100, 10, 3003, 0, 20220012, 99999999, 80, 900)");
    }

    @Test
    void workedExampleByPeriod() {
        // In the single period the year equals the amount: 3001 is 200 and 3002 is 360. Cash runs
        // from 1000 to 1200, a change of 200 that matches item 3001.
        assertEquals(List.of("3001: 200/200", "3002: 360/360", "cash: 1000/1200/200"), query());
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : new String[] {"cfitem", "orgid", "assgrp", "amount", "yearamount"}) {
            columns.add(ReportHelper.createColumn(null, key, "text"));
        }
        // With showorg and showassist unset, getColumns hides orgid and assgrp.
        plugin.getColumns(columns);
        assertEquals(List.of(false, true, true, false, false),
                List.of(((ReportColumn) columns.get(0)).isHide(), ((ReportColumn) columns.get(1)).isHide(),
                        ((ReportColumn) columns.get(2)).isHide(), ((ReportColumn) columns.get(3)).isHide(),
                        ((ReportColumn) columns.get(4)).isHide()));
    }

    @Test
    void periodAmountsCountFromTheFirstPeriodYearAmountsOnlyInTheLastPeriodsYear() throws Exception {
        addFebruary();
        filter.addFilterItem("startperiod", 20230002L);
        filter.addFilterItem("endperiod", 20230002L);
        // February alone: 3001 has 30 with a year amount of 230. 3002 has no February row, so its
        // amount is 0 while its year amount of 360 carries on. Cash opens and ends at 1200.
        assertEquals(List.of("3001: 30/230", "3002: 0/360", "cash: 1200/1200/200"), query());
        filter.addFilterItem("startperiod", 20230001L);
        // January to February adds the amounts to 230, and the year amounts come from February.
        assertEquals(List.of("3001: 230/230", "3002: 360/360", "cash: 1000/1200/200"), query());
        filter.addFilterItem("endperiod", 20230001L);
        // Narrowing back to January gives the first test's figures despite the February rows.
        assertEquals(List.of("3001: 200/200", "3002: 360/360", "cash: 1000/1200/200"), query());
    }

    @Test
    void vouchersBookedBeforeOrAfterTheDatesAreBackedOut() throws Exception {
        // V1 (01-05, revenue 200) before; V4 (01-25, cash -100 on 3001, revenue debit 100) after.
        byDate("2023-01-08", "2023-01-22");
        // V4 after the end is taken out of both amount and year: 3001 becomes 200 - (-100) = 300,
        // cash ends at 1300, and 3002's year becomes 360 + 100 = 460. V1's 200 before the start
        // lowers only 3002's amount, to 260.
        assertEquals(List.of("3001: 300/300", "3002: 260/460", "cash: 1000/1300/300"), query());
        // V1 and V2 (01-10, cash 40 on 3001) before, none after.
        byDate("2023-01-15", "2023-01-31");
        // V2's 40 moves into the opening (1040) and off 3001's amount (160). V1 brings 3002 down
        // to 160, and the year amounts are unchanged.
        assertEquals(List.of("3001: 160/200", "3002: 160/360", "cash: 1040/1200/200"), query());
    }

    @Test
    void profitAndLossEntriesFeedOnlyAFlaggedProfitItem() throws Exception {
        execute("UPDATE gl_cashflowitem SET isprefit = FALSE WHERE id = 3002");
        byDate("2023-01-08", "2023-01-22");
        // With 3002 unflagged it stays at 360/360, while 3001 and cash still move by V4 as before.
        assertEquals(List.of("3001: 300/300", "3002: 360/360", "cash: 1000/1300/300"), query());
    }

    @Test
    void fromInitSumsEveryPeriodSinceTheBooksFirstIntoTheYearAmount() throws Exception {
        addFebruary();
        filter.addFilterItem("startperiod", 20230002L);
        filter.addFilterItem("endperiod", 20230002L);
        filter.addFilterItem("queryfrominit", true);
        // From init, February's amount is 0 while the year amount keeps 230, and cash opens at
        // 1000 rather than February's 1200.
        assertEquals(List.of("3001: 0/230", "3002: 0/360", "cash: 1000/1200/200"), query());
    }

    @Test
    void orgsAndAssistGroupsSplitTheItemsWhenShown() {
        filter.addFilterItem("org", 900L);
        // Org 900 brings in org 200: 3001 becomes 200 + 50 = 250, cash opens at 1000 + 300 and
        // ends at 1200 + 350, and the year change is 250.
        assertEquals(List.of("3001: 250/250", "3002: 360/360", "cash: 1300/1550/250"), query());
        filter.addFilterItem("showorg", true);
        filter.addFilterItem("showassist", true);
        // With both shown, 3001 splits by org and assist group, while cash stays a single row.
        assertEquals(List.of("3001 100 0: 200/200", "3001 200 7002: 50/50", "3002 100 0: 360/360",
                "cash: 1300/1550/250"), query());
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : new String[] {"cfitem", "orgid", "assgrp"}) {
            columns.add(ReportHelper.createColumn(null, key, "text"));
        }
        plugin.getColumns(columns);
        // Both columns are now visible.
        assertEquals(List.of(false, false), List.of(((ReportColumn) columns.get(1)).isHide(),
                ((ReportColumn) columns.get(2)).isHide()));
    }

    @Test
    void aDateOutsideEveryPeriodIsRefused() throws Exception {
        byDate("2022-12-20", "2023-01-22");
        // A begin date of 2022-12-20 makes the query fail with KDBizException.
        assertThrows(KDBizException.class, this::query);
    }
}
