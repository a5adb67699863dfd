/*
 * Runs AuxSubLedgerQueryRpt over data.sql or subledger.sql with dimension f0001. Each row is
 * written as org, assist value, assist number and account, then the voucher number for rows of
 * rowtype "2" or the description for the others, then local debit, credit and closing balance. For
 * each customer and account the expected rows run from the opening balance through each voucher
 * with a running balance to the period and year totals. hiddenOrFrozen() reads the plug-in kept by
 * the last query(), so it must be called after query().
 */
package kd.fi.gl.report.auxi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;

import example.ReportExample;

/**
 * The auxiliary sub-ledger over the example data: one ledger per org, customer and account.
 */
class AuxSubLedgerQueryRptTest {

    private FilterInfo filter;
    /**
     * Set by each query() and read by hiddenOrFrozen().
     */
    private AuxSubLedgerQueryRpt plugin;

    /**
     * Builds only the filter; each test loads its own data file.
     */
    @BeforeEach
    void filter() {
        filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 20L);
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
    }

    /** Rows as "org assval assvalnum account desc-or-voucherno dr/cr/end". */
    private List<String> query() throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        plugin = new AuxSubLedgerQueryRpt();
        plugin.setQueryParam(param);
        List<String> rows = new ArrayList<>();
        // The DataSet is closed after reading, even when a row fails.
        try (DataSet result = plugin.query(param, null)) {
            for (Row row : result) {
                rows.add(row.get("org") + " " + row.get("assval") + " " + row.get("assvalnum") + " " + row.get("account")
                        + " " + ("2".equals(row.getString("rowtype")) ? row.getString("voucherno") : row.getString("desc"))
                        + " " + amount(row, "debitlocal") + "/" + amount(row, "creditlocal") + "/" + amount(row, "endlocal"));
            }
        }
        return rows;
    }

    /**
     * Strips trailing zeros so that 700.00 prints as "700".
     */
    private static String amount(Row row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    @Test
    void workedExampleEveryCustomer() throws Throwable {
        DB.load("data.sql");
        // An empty value set takes every customer: 9001 goes from 500 to 700 after a debit of 200,
        // and 9002 goes from 100 to 60 after a credit of 40.
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>()));
        assertEquals(List.of("100 9001 C001 1122 期初余额 0/0/500", "100 9001 C001 1122 记0001 200/0/700",
                "100 9001 C001 1122 本期合计 200/0/700", "100 9001 C001 1122 本年累计 200/0/700",
                "100 9002 C002 1122 期初余额 0/0/100", "100 9002 C002 1122 记0002 0/40/60",
                "100 9002 C002 1122 本期合计 0/40/60", "100 9002 C002 1122 本年累计 0/40/60"), query());
        // By default org and assval are frozen or hidden, and so are the measure unit and the
        // report-currency columns.
        assertEquals(List.of("org", "assval", "measureunit", "debitrpt", "creditrpt", "endrpt"), hiddenOrFrozen());
    }

    /** The design's columns as the plug-in lays them out: the frozen ones in front, then the hidden ones. */
    private List<String> hiddenOrFrozen() throws Throwable {
        List<String> keys = new ArrayList<>();
        // The plug-in receives the columns that ReportExample builds from the form design for this
        // class, and this method keeps only those it marks hidden or frozen.
        for (AbstractReportColumn column : plugin.getColumns(ReportExample.formColumns(AuxSubLedgerQueryRpt.class))) {
            ReportColumn c = (ReportColumn) column;
            if (c.isHide() || c.isFreeze()) {
                keys.add(c.getFieldKey());
            }
        }
        return keys;
    }

    @Test
    void showQtyShowsTheUnitAndShowRptTheReportCurrencyColumns() throws Throwable {
        DB.load("data.sql");
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>()));
        // showqty unhides the measure unit, and showrpt then unhides the three report-currency
        // columns; org and assval stay hidden or frozen either way.
        filter.addFilterItem("showqty", true);
        query();
        assertEquals(List.of("org", "assval", "debitrpt", "creditrpt", "endrpt"), hiddenOrFrozen());
        filter.addFilterItem("showrpt", true);
        query();
        assertEquals(List.of("org", "assval"), hiddenOrFrozen());
    }

    @Test
    void oneCustomerKeepsItsLedgerOnly() throws Throwable {
        DB.load("subledger.sql");
        // For 9001 over January and February, February's voucher credits 10, so the balance goes
        // from 700 to 690 and the year totals reach 200 debit and 10 credit.
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(Arrays.asList(9001L))));
        filter.addFilterItem("endperiod", 20230002L);
        assertEquals(List.of("100 9001 C001 1122 期初余额 0/0/500", "100 9001 C001 1122 记0001 200/0/700",
                "100 9001 C001 1122 本期合计 200/0/700", "100 9001 C001 1122 本年累计 200/0/700",
                "100 9001 C001 1122 记0007 0/10/690", "100 9001 C001 1122 本期合计 0/10/690",
                "100 9001 C001 1122 本年累计 200/10/690"), query());
    }

    @Test
    void noAssistItemIsAnError() {
        DB.load("data.sql");
        // Without a flex filter item the query throws KDBizException.
        assertThrows(KDBizException.class, this::query);
    }
}
