/*
 * Runs the subsidiary-ledger plugin against the assist.sql fixture and checks its output row by
 * row, as two batches the way the host requests them. Each test starts from the filter built in
 * load(), may widen it or add a voucher, then calls batches(). batches() first asks the plugin for
 * the batch keys, caches them, and then queries one key row at a time. rows() turns each result
 * into short strings, so the assertions can compare whole reports. The param and selected fields
 * are shared by the helpers and rebuilt before every test, and the voucher-limit property is
 * cleared after each one.
 */
package kd.fi.gl.report.subsidiary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The assist-dimension subsidiary ledger for customer C001 (group 7001) on account 1122, run in
 * its two batches as the host runs them.
 */
class SubsidiaryReportListPluginTest {

    /**
     * This is the system property that one test sets to move the grand total into the second
     * batch; clearLimit removes it so it cannot leak into other tests.
     */
    private static final String LIMIT = "fi.gl.report.subsidiary.voucherlimit";

    private ReportQueryParam param;
    private Map<String, HashSet<Object>> selected;

    @BeforeEach
    void load() {
        DB.load("assist.sql");
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", BusinessDataServiceHelper.loadSingleFromCache(100L, "bos_org"));
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 20L);
        filter.addFilterItem("periodtype", 30L);
        // Start and end are the same period, so the default report covers one period; two tests
        // later widen the end to 20230002.
        filter.addFilterItem("startperiod", BusinessDataServiceHelper.loadSingleFromCache(20230001L, "bd_period"));
        filter.addFilterItem("endperiod", BusinessDataServiceHelper.loadSingleFromCache(20230001L, "bd_period"));
        filter.addFilterItem("currency", "basecurrency");
        // This limits the assist dimension f0001 to value 9001, and the selected map below repeats
        // the same choice for query's second argument.
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(Arrays.asList(9001L))));
        param = new ReportQueryParam();
        param.setFilter(filter);
        selected = new HashMap<>();
        selected.put("f0001", new HashSet<>(Arrays.asList(9001L)));
    }

    @AfterEach
    void clearLimit() {
        System.clearProperty(LIMIT);
    }

    /**
     * Each batch's rows as "rowtype desc debitlocal/creditlocal end endlocal dc".
     */
    private List<List<String>> batches(boolean totalOnly) throws Throwable {
        SubsidiaryReportListPlugin plugin = new SubsidiaryReportListPlugin();
        plugin.setQueryParam(param);
        // The keys are cached so they can be read one row at a time with getList, as the host
        // does, and setBatchBy hands the same cached keys to the param.
        CachedDataSet keys = plugin.queryBatchBy(param).cache(CacheHint.getDefault());
        param.byBatchInfo().setBatchBy(keys);
        List<List<String>> batches = new ArrayList<>();
        // With totalOnly the loop starts at index 1, skipping the detail batch, to imitate a
        // request for the total batch alone.
        for (int i = totalOnly ? 1 : 0; i < keys.getRowCount(); i++) {
            // getList(i, 1) returns exactly key row i, so each query sees one batch.
            param.byBatchInfo().setCurrentBatchRows(new ArrayList<>(keys.getList(i, 1)));
            // The same plugin instance serves every batch, so anything it keeps from batch 0 is
            // still there for batch 1.
            batches.add(rows(plugin.query(param, selected)));
        }
        return batches;
    }

    private static List<String> rows(DataSet result) {
        List<String> rows = new ArrayList<>();
        // A result without a rowtype field gives an empty list, which is how the empty second
        // batch in the first test appears.
        if (result.getRowMeta().getFieldIndex("rowtype", false) < 0) {
            return rows;
        }
        for (Row row : result) {
            // For example, "2 sale on credit 200/0 end 700 1" means row type 2, desc, debit 200,
            // credit 0, end balance 700 and dc 1.
            rows.add(row.get("rowtype") + " " + row.getString("desc") + " " + plain(row.getBigDecimal("debitlocal"))
                    + "/" + plain(row.getBigDecimal("creditlocal")) + " end " + plain(row.getBigDecimal("endlocal"))
                    + " " + row.getString("dc"));
        }
        return rows;
    }

    private static String plain(BigDecimal value) {
        // Stripping trailing zeros turns 200.00 into 2E+2, and toPlainString then prints "200". A
        // null amount prints as "null", as in the total rows' dc.
        return value == null ? "null" : value.stripTrailingZeros().toPlainString();
    }

    @Test
    void workedExampleTotalAppendedInTheDetailBatch() throws Throwable {
        // Trace: the opening balance of 500 plus the 200 debit gives 700. The period, year and
        // grand totals each carry 200/0 at 700. Under the default limit the grand total stays in
        // the first batch, so the second batch is empty.
        assertEquals(Arrays.asList(Arrays.asList("1 期初余额 0/0 end 500 1", "2 sale on credit 200/0 end 700 1",
                "3 本期合计 200/0 end 700 null", "4 本年累计 200/0 end 700 null", "5 本期总合计 200/0 end 700 1"),
                Arrays.asList()), batches(false));
    }

    @Test
    void atTheVoucherLimitTheTotalComesInTheSecondBatch() throws Throwable {
        // With a limit of 1, the first batch keeps only its 4 period rows and the grand total
        // moves to the second batch.
        System.setProperty(LIMIT, "1");
        List<List<String>> batches = batches(false);
        assertEquals(4, batches.get(0).size());
        assertEquals(Arrays.asList("5 本期总合计 200/0 end 700 1"), batches.get(1));
    }

    @Test
    void totalBatchWithoutTheDetailBatchContextFails() {
        // Skipping the detail batch makes the plugin throw this KDBizException instead of
        // returning the total.
        KDBizException error = assertThrows(KDBizException.class, () -> batches(true));
        assertEquals("报表数据缓存已经失效，请重新刷新页面。", error.getMessage());
    }

    @Test
    void runningBalanceAndYearTotalsGoOnIntoTheNextPeriod() throws Throwable {
        // This adds a voucher in period 20230002 on account 1122 and group 7001, which the filter
        // selects, crediting 30.
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute("INSERT INTO gl_voucher VALUES (5005, 100, 10, 20230002, '0005', 'C', '0', 801,"
                    + " '2023-02-03 00:00:00', '2023-02-03 00:00:00')");
            statement.execute("INSERT INTO gl_voucher_entries (id, pid, seq, account, currency, localrate, entrydc,"
                    + " debitlocal, creditlocal, debitori, creditori, quantity, measureunit, assgrp, edescription)"
                    + " VALUES (50051, 5005, 1, 1122, 1, 1, '-1', 0, 30, 0, 30, 0, 0, 7001, 'Alpha pays')");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        // Adding endperiod again widens the range to 20230002.
        param.getFilter().addFilterItem("endperiod", BusinessDataServiceHelper.loadSingleFromCache(20230002L, "bd_period"));
        // Trace: 700 − 30 leaves 670. February's period total is 0/30, while its year total 200/30
        // still includes January's 200 debit. The grand total is 200/30, ending at 670.
        assertEquals(Arrays.asList("1 期初余额 0/0 end 500 1", "2 sale on credit 200/0 end 700 1",
                "3 本期合计 200/0 end 700 null", "4 本年累计 200/0 end 700 null", "2 Alpha pays 0/30 end 670 1",
                "3 本期合计 0/30 end 670 null", "4 本年累计 200/30 end 670 null", "5 本期总合计 200/30 end 670 1"),
                batches(false).get(0));
    }

    @Test
    void noZeroPeriodLeavesOutThePeriodWithoutVouchers() throws Throwable {
        // No voucher is added here, so February has none: its period total shows null/null and the
        // balance of 700 carries over.
        param.getFilter().addFilterItem("endperiod", BusinessDataServiceHelper.loadSingleFromCache(20230002L, "bd_period"));
        List<String> january = Arrays.asList("1 期初余额 0/0 end 500 1", "2 sale on credit 200/0 end 700 1",
                "3 本期合计 200/0 end 700 null", "4 本年累计 200/0 end 700 null");
        List<String> all = new ArrayList<>(january);
        all.addAll(Arrays.asList("3 本期合计 null/null end 700 null", "4 本年累计 200/0 end 700 null",
                "5 本期总合计 200/0 end 700 1"));
        assertEquals(all, batches(false).get(0));
        // With nozeroperiod set, February's period and year rows are left out, and only January's
        // rows and the grand total remain.
        param.getFilter().addFilterItem("nozeroperiod", true);
        List<String> kept = new ArrayList<>(january);
        kept.add("5 本期总合计 200/0 end 700 1");
        assertEquals(kept, batches(false).get(0));
    }
}
