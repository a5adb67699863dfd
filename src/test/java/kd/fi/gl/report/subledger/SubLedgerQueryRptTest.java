/*
 * Drives the sub-ledger query plug-in the way the host does and flattens its rows to text for
 * comparison. Before each test the shared filter is rebuilt for org 100, book 10, account table
 * 20, period type 30, base currency and period 20230002 alone. Tests then load a fixture, override
 * filter items and call query, which sets the query param and the selected account on a new
 * plug-in before querying it. The last plug-in is kept so its columns can be asked for afterwards,
 * and the voucher display limit property is cleared after every test.
 */
package kd.fi.gl.report.subledger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The sub-ledger list over the example data (January) and the sub-ledger example data (plus
 * February, a dollar entry, a voucher with two credits and January's P&L carry-forward).
 */
class SubLedgerQueryRptTest {

    /**
     * System property read as the voucher display limit; one test sets it, and it is cleared after
     * each test so it cannot leak into the next.
     */
    private static final String LIMIT = "fi.gl.report.subledger.voucherdisplaylimit";

    private FilterInfo filter;
    /**
     * The plug-in of the most recent query; getColumns is called on it after its query has run.
     */
    private SubLedgerQueryRpt plugin;

    @BeforeEach
    void filter() {
        filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 20L);
        filter.addFilterItem("periodtype", 30L);
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("startperiod", 20230002L);
        // Tests change an item by adding it again under the same key, and the period overrides
        // below rely on this.
        filter.addFilterItem("endperiod", 20230002L);
    }

    @AfterEach
    void clearLimit() {
        System.clearProperty(LIMIT);
    }

    /** Rows as "desc dr/cr/end" (voucher rows by voucher number), after calling the plug-in as the host does. */
    private List<String> query(Long account, String... fields) throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // A null account leaves no selected object, the case in which the export test expects a
        // ledger for every account.
        Object selected = account == null ? null : BusinessDataServiceHelper.loadSingleFromCache(account, "bd_accountview");
        plugin = new SubLedgerQueryRpt();
        plugin.setQueryParam(param);
        plugin.setSelectedObj(selected);
        List<String> rows = new ArrayList<>();
        try (DataSet result = plugin.query(param, selected)) {
            for (Row row : result) {
                // Row type 2 marks voucher rows, labelled by voucher number; opening and total
                // rows are labelled by their description.
                StringBuilder text = new StringBuilder("2".equals(row.getString("rowtype"))
                        ? row.getString("voucherno") : row.getString("desc"));
                text.append(' ').append(amount(row, "debitlocal")).append('/').append(amount(row, "creditlocal"))
                        .append('/').append(amount(row, "endlocal"));
                for (String field : fields) {
                    Object value = row.get(field);
                    // Extra fields print BigDecimals without trailing zeros and anything else
                    // through String.valueOf, so a missing value shows as null.
                    text.append(' ').append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros()
                            .toPlainString() : value);
                }
                rows.add(text.toString());
            }
        }
        return rows;
    }

    private static String amount(Row row, String field) {
        // Stripping zeros and printing plainly makes 1000.00 read 1000 rather than 1E+3.
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static void execute(String sql) throws SQLException {
        // Runs raw SQL on the connection DB hands out, adding rows to the fixture already loaded.
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    @Test
    void workedExampleCashInJanuary() throws Throwable {
        DB.load("data.sql");
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
        // Row types 1, 2, 4 and 5 are opening, voucher, period total and year total. The balance
        // runs 1000 + 40 = 1040, + 260 = 1300, − 100 = 1200.
        assertEquals(List.of("期初余额 0/0/1000 1 0 1001 null null",
                "记0002 40/0/1040 2 20230001 1001 JZ 0002", "记0003 260/0/1300 2 20230001 1001 JZ 0003",
                "记0004 0/100/1200 2 20230001 1001 JZ 0004",
                "本期合计 300/100/1200 4 20230001 1001 null null", "本年累计 300/100/1200 5 20230001 1001 null null"),
                query(1001L, "rowtype", "period", "account", "vtnumber", "billno"));
        // Voucher rows carry the account sequence and the entry direction (1 debit, -1 credit),
        // while rowindex groups the rows as 1 opening, 2 vouchers, 3 totals.
        assertEquals(List.of("期初余额 0/0/1000 null null 1", "记0002 40/0/1040 1 1 2", "记0003 260/0/1300 1 1 2",
                "记0004 0/100/1200 2 -1 2", "本期合计 300/100/1200 null null 3", "本年累计 300/100/1200 null null 3"),
                query(1001L, "accountseq", "entrydc", "rowindex"));
    }

    @Test
    void openingFromTheBalanceRecordAtOrBeforeTheStartAndTotalsOfEveryPeriod() throws Throwable {
        DB.load("subledger.sql");
        // February's record starts at the start: begin 1200, year-to-date before it 330-30 / 115-15.
        assertEquals(List.of("期初余额 300/100/1200", "记0006 70/0/1270", "记0007 30/0/1300", "记0008 0/15/1285",
                "本期合计 100/15/1285", "本年累计 400/115/1285"), query(1001L));
        // January's record: its begin; one total pair per period, the year total running on.
        filter.addFilterItem("startperiod", 20230001L);
        assertEquals(List.of("期初余额 0/0/1000", "记0002 40/0/1040", "记0003 260/0/1300", "记0004 0/100/1200",
                "本期合计 300/100/1200", "本年累计 300/100/1200", "记0006 70/0/1270", "记0007 30/0/1300",
                "记0008 0/15/1285", "本期合计 100/15/1285", "本年累计 400/115/1285"), query(1001L));
        // A period without vouchers still gets its totals.
        filter.addFilterItem("endperiod", 20230003L);
        // Rows 11 and 12 are March's totals: nothing moves in that period, so the balance stays
        // 1285 and the year total stays 400/115.
        assertEquals(List.of("本期合计 0/0/1285", "本年累计 400/115/1285"), query(1001L).subList(11, 13));
    }

    /** Dates that no period overlaps (April): no voucher, not even into the opening. */
    @Test
    void datesInNoPeriodGiveNoVouchers() throws Throwable {
        DB.load("subledger.sql");
        // Search type 2 queries by the date range instead of periods; the year total then equals
        // the opening because the range adds nothing.
        filter.addFilterItem("searchtype", "2");
        filter.addFilterItem("datebegin", java.sql.Date.valueOf("2023-04-01"));
        filter.addFilterItem("dateend", java.sql.Date.valueOf("2023-04-30"));
        assertEquals(List.of("期初余额 300/100/1200", "本期合计 0/0/1200", "本年累计 300/100/1200"), query(1001L));
    }

    @Test
    void uncalculatedBalanceLogBeforeTheStartAddsToTheOpening() throws Throwable {
        DB.load("subledger.sql");
        execute("INSERT INTO gl_balance_log (id, org, booktype, accounttable, account, currency, measureunit, assgrp,"
                + " period, debitlocal, creditlocal, calculated, operation) VALUES"
                + " (1, 100, 10, 20, 1001, 1, 0, 0, 20230001, 50, 0, '0', 'submit'),"
                + " (2, 100, 10, 20, 1001, 1, 0, 0, 20230001, 0, 20, '0', 'unsubmit'),"
                + " (3, 100, 10, 20, 1001, 1, 0, 0, 20230002, 99, 0, '0', 'submit'),"
                + " (4, 100, 10, 20, 1001, 1, 0, 0, 20230001, 7, 0, '1', 'submit')");
        // Starting from February's opening of 300/100/1200, only the uncalculated January logs
        // count. The submit adds 50 debit and the unsubmit takes 20 off the credit, giving 350/80
        // and a balance of 1200 + 50 + 20 = 1270. The start-period log of 99 and the calculated
        // log of 7 are left out.
        assertEquals("期初余额 350/80/1270", query(1001L).get(0));
    }

    @Test
    void plCarryForwardLeftOutOfOpeningYearTotalsAndVouchers() throws Throwable {
        DB.load("subledger.sql");
        // Without the flag, January's carry-forward stays in, giving an opening of 460/460/0.
        // February's vouchers then move the balance 0 − 70 = −70, − 20 = −90, + 15 = −75.
        assertEquals(List.of("期初余额 460/460/0", "记0006 0/70/-70", "记0007 0/20/-90", "记0008 15/0/-75",
                "本期合计 15/90/-75", "本年累计 475/550/-75"), query(6001L));
        filter.addFilterItem("issubstractpl", true);
        // With issubstractpl the 360 carry-forward debit is taken out. The opening debit becomes
        // 460 − 360 = 100 with a balance of −360, and the year debit becomes 475 − 360 = 115.
        assertEquals(List.of("期初余额 100/460/-360", "记0006 0/70/-430", "记0007 0/20/-450", "记0008 15/0/-435",
                "本期合计 15/90/-435", "本年累计 115/550/-435"), query(6001L));
        // The carry-forward voucher of the queried period itself is left out too.
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
        // January's own vouchers then total 100 debit, which is 460 less the 360 carry-forward.
        assertTrue(query(6001L).contains("本期合计 100/460/-360"));
        // A book started this year: the P&L initial balance's year-to-date net comes back into the opening.
        execute("INSERT INTO gl_initbalance (id, org, booktype, accounttable, account, currency, measureunit, assgrp,"
                + " period, yeardebitlocal, yearcreditlocal) VALUES (1, 100, 10, 20, 6001, 1, 0, 0, 20230001, 10, 60),"
                + " (2, 100, 10, 20, 1001, 1, 0, 0, 20230001, 500, 0)");
        // The year-to-date net of 10 − 60 = −50 becomes the opening balance with zero debit and
        // credit. Account 1001 keeps its opening of 1000 despite its own initial balance row.
        assertEquals("期初余额 0/0/-50", query(6001L).get(0));
        assertEquals("期初余额 0/0/1000", query(1001L).get(0));
    }

    @Test
    void dailyTotalsAndCustomSortKeepTheRunningBalanceInDisplayOrder() throws Throwable {
        DB.load("subledger.sql");
        filter.addFilterItem("showdailysum", true);
        // Vouchers 0007 and 0008 share a day, so one daily total sums them to 30/15; each day's
        // total follows that day's last voucher.
        assertEquals(List.of("期初余额 300/100/1200", "记0006 70/0/1270", "本日合计 70/0/1270", "记0007 30/0/1300",
                "记0008 0/15/1285", "本日合计 30/15/1285", "本期合计 100/15/1285", "本年累计 400/115/1285"),
                query(1001L));
        filter.addFilterItem("showdailysum", false);
        // With billno descending, the running balance follows display order: 1200 − 15 = 1185, +
        // 30 = 1215, + 70 = 1285. The period totals are unchanged.
        filter.getOtherEntryFilter().put("customsortentry", Collections.singletonList(sortEntry("billno", "desc")));
        assertEquals(List.of("期初余额 300/100/1200", "记0008 0/15/1185", "记0007 30/0/1215", "记0006 70/0/1285",
                "本期合计 100/15/1285", "本年累计 400/115/1285"), query(1001L));
        filter.getOtherEntryFilter().put("customsortentry", Collections.singletonList(sortEntry("dc", "asc")));
        // Sorting by direction places the credit voucher 0008 after both debits, as the fourth
        // row, at the full 1285.
        assertEquals("记0008 0/15/1285", query(1001L).get(3));
    }

    /**
     * Builds a custom sort entry that carries only a field key and a direction.
     */
    private static DynamicObject sortEntry(String field, String direction) {
        Map<String, Object> values = new HashMap<>();
        values.put("fieldcombo", field);
        values.put("sortcombo", direction);
        return new DynamicObject(null, values);
    }

    @Test
    void currencyModesGroupByCurrencyAndQuantitiesByUnit() throws Throwable {
        DB.load("subledger.sql");
        filter.addFilterItem("currency", "allcurrency");
        // All currencies give one block per currency, each with its own running balance. Currency
        // 1 runs 1200 + 30 − 15 = 1215, and the dollar entry 0006 of 10 (local 70) opens its own
        // block at 0.
        assertEquals(List.of("期初余额 300/100/1200 1 300 100 1200", "记0007 30/0/1230 1 30 0 1230",
                "记0008 0/15/1215 1 0 15 1215", "本期合计 30/15/1215 1 30 15 1215", "本年累计 330/115/1215 1 330 115 1215",
                "期初余额 0/0/0 2 0 0 0", "记0006 70/0/70 2 10 0 10", "本期合计 70/0/70 2 10 0 10",
                "本年累计 70/0/70 2 10 0 10"), query(1001L, "currency", "debitfor", "creditfor", "endfor"));
        filter.addFilterItem("currency", "2");
        // A single currency id keeps only that currency's block.
        assertEquals(List.of("期初余额 0/0/0", "记0006 70/0/70", "本期合计 70/0/70", "本年累计 70/0/70"), query(1001L));
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("showqty", true);
        filter.addFilterItem("showsumqty", true);
        assertEquals(List.of("记0006 70/0/70 301 5 5", "本期合计 70/0/70 301 5 5"),
                query(1001L, "measureunit", "debitqty", "endqty").subList(6, 8));
    }

    @Test
    void oppositeAccountsSplitEachVoucherRow() throws Throwable {
        DB.load("subledger.sql");
        // Two debits against two credits: the cash debit of 100 takes its share of each credit.
        execute("INSERT INTO gl_voucher (id, org, booktype, period, billno, billstatus, sourcetype, vouchertype,"
                + " bookeddate, bizdate) VALUES (5010, 100, 10, 20230002, '0009', 'C', '0', 801, '2023-02-20',"
                + " '2023-02-20')");
        execute("INSERT INTO gl_voucher_entries (id, pid, seq, account, currency, localrate, entrydc, debitlocal,"
                + " creditlocal, debitori, creditori, assgrp) VALUES (50101, 5010, 1, 1001, 1, 1, '1', 100, 0, 100, 0, 0),"
                + " (50102, 5010, 2, 1122, 1, 1, '1', 50, 0, 50, 0, 7002), (50103, 5010, 3, 6001, 1, 1, '-1', 0, 90, 0, 90, 0),"
                + " (50104, 5010, 4, 4103, 1, 1, '-1', 0, 60, 0, 60, 0)");
        filter.addFilterItem("showopaccount", true);
        // The cash debit of 100 is split in proportion to the credits: 100 × 90 / 150 = 60 against
        // 6001 and 100 × 60 / 150 = 40 against 4103. Voucher 0007's debit of 30 likewise splits
        // into 20 and 10, the latter with assist group 7001.
        assertEquals(List.of("期初余额 300/100/1200 null null", "记0006 70/0/1270 6001 0", "记0007 20/0/1290 6001 0",
                "记0007 10/0/1300 1122 7001", "记0008 0/15/1285 6001 0", "记0009 60/0/1345 6001 0",
                "记0009 40/0/1385 4103 0", "本期合计 200/15/1385 null null", "本年累计 500/115/1385 null null"),
                query(1001L, "opaccount", "opassgrp"));
    }

    @Test
    void exportAllGivesALedgerPerAccount() throws Throwable {
        DB.load("data.sql");
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
        filter.addFilterItem("exportexcel", true);
        // With no selected account and exportexcel on, the result holds a ledger for each account:
        // 17 rows, of which rows 6 to 10 are account 1122's opening, vouchers and totals.
        List<String> rows = query(null, "account", "accountname");
        assertEquals(List.of("期初余额 0/0/600 1122 Accounts receivable", "记0001 200/0/800 1122 Accounts receivable",
                "记0002 0/40/760 1122 Accounts receivable", "本期合计 200/40/760 1122 Accounts receivable",
                "本年累计 200/40/760 1122 Accounts receivable"), rows.subList(6, 11));
        assertEquals(17, rows.size());
    }

    @Test
    void moreVouchersThanTheDisplayLimitIsAnError() throws Throwable {
        DB.load("data.sql");
        // A limit of 2 is below January's three vouchers for 1001, so the query fails, and the
        // cause's message is expected to mention the limit.
        System.setProperty(LIMIT, "2");
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
        KDBizException error = assertThrows(KDBizException.class, () -> query(1001L));
        assertTrue(String.valueOf(error.getCause().getMessage()).contains("2"), error.getCause().getMessage());
    }

    @Test
    void columnsHiddenByTheFlags() throws Throwable {
        DB.load("data.sql");
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
        filter.addFilterItem("showqty", true);
        // The query runs first so that getColumns sees the flags of this plug-in's query.
        query(1001L);
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : new String[] {"measureunit", "endqty", "opacctname", "debitrpt", "desc"}) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            columns.add(column);
        }
        List<String> hidden = new ArrayList<>();
        for (AbstractReportColumn column : plugin.getColumns(columns)) {
            ReportColumn c = (ReportColumn) column;
            hidden.add(c.getFieldKey() + (c.isHide() ? " hidden" : ""));
        }
        // With showqty on, desc and measureunit stay visible while the other three are hidden. The
        // plug-in also appends a hidden fentryid column that was not in the list given.
        assertEquals(List.of("measureunit", "endqty hidden", "opacctname hidden", "debitrpt hidden", "desc",
                "fentryid hidden"), hidden);
    }
}
