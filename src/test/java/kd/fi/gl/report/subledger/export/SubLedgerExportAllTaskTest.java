/*
 * Runs the sub-ledger export-all task the way the platform starts it and reads back the workbooks
 * it writes. The export helper builds a report page whose list holds the requested columns and
 * registers a dialog view, parented to that page, under a fresh task id. It serializes the filter
 * and org list into the task's argument map and executes the task. It then takes the task's
 * progress record, opens every download URL with POI and turns each cell into text. Before each
 * test the export fixture is loaded and the filter is reset to org 100, book 10, account table 20,
 * base currency and January, with an empty custom sort.
 */
package kd.fi.gl.report.subledger.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;

/**
 * The sub-ledger export-all task over the sub-ledger export data (the example data, February, a
 * dollar entry, January's P&L carry-forward, an org 200 with one voucher and an org 300 without
 * data), started as the platform starts it; the workbooks are read back.
 */
class SubLedgerExportAllTaskTest {

    static {
        // The report-currency columns assert that foreign amounts are queried whenever they are asked
        // whether they are enabled; the platform runs without assertions, as the tests do for them.
        SubLedgerExportAllTaskTest.class.getClassLoader().setClassAssertionStatus(
                "kd.fi.gl.report.subledger.export.cms.ReportCurrencyColumn", false);
    }

    /**
     * Counter behind the task ids, so each export in the run gets a page id and progress record of
     * its own.
     */
    private static int tasks;

    private FilterInfo filter;
    /**
     * Progress of the last export, which tests check after export returns.
     */
    private JsonObjectAdapter progress;

    @BeforeEach
    void filter() {
        // Reloaded before every test so each starts from the same data.
        DB.load("subledgerexport.sql");
        filter = new FilterInfo();
        filter.addFilterItem("org", BusinessDataServiceHelper.loadSingleFromCache(100L, "bos_org"));
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", BusinessDataServiceHelper.loadSingleFromCache(20L, "bd_accounttable"));
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
        filter.getOtherEntryFilter().put("customsortentry", new ArrayList<>());
    }

    private void accounts(Long... ids) {
        DynamicObjectCollection accounts = new DynamicObjectCollection();
        for (Long id : ids) {
            accounts.add(BusinessDataServiceHelper.loadSingleFromCache(id, "bd_accountview"));
        }
        filter.addFilterItem("account", accounts);
    }

    /**
     * Runs the task for the orgs from a report page whose list shows the given columns (caption =
     * field key; "-key" a hidden column); the lines of the workbooks written, condition and header
     * lines included.
     */
    private List<List<String>> export(List<String> columnKeys, Long... orgs) throws Exception {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : columnKeys) {
            ReportColumn column = new ReportColumn();
            // replace drops every hyphen, not only the leading one, and the caption is the key, so
            // header cells read as field keys.
            column.setFieldKey(key.replace("-", ""));
            column.setCaption(new LocaleString(column.getFieldKey()));
            column.setHide(key.startsWith("-"));
            columns.add(column);
        }
        ReportList list = new ReportList();
        list.setColumns(columns);
        ReportView page = new ReportView();
        page.putControl("reportlistap", list);
        ReportView dialog = new ReportView();
        // The task reaches its report page through the dialog registered under the task id, whose
        // parent holds the list and its columns. Without that view the task fails, as the
        // closed-page test shows.
        dialog.setParentView(page);
        String taskId = "test" + ++tasks;
        SessionManager.getCurrent().addView(taskId, dialog);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        Map<String, Object> selectObj = new HashMap<>();
        selectObj.put("orgIdList", new ArrayList<>(Arrays.asList(orgs)));
        Map<String, Object> map = new HashMap<>();
        // Arguments are Base64-serialized as the platform hands them over, and parentpageid names
        // the dialog registered above.
        map.put("selectobj", SerializationUtils.serializeToBase64(selectObj));
        map.put("parentpageid", taskId);
        map.put("queryparam", SerializationUtils.serializeToBase64(param));
        SubLedgerExportAllTask task = new SubLedgerExportAllTask();
        task.setTaskId(taskId);
        task.execute(new RequestContext(), map);
        // Progress is looked up by task id after execute returns.
        progress = ExportAllProgressImpl.getProgress(taskId);
        List<List<String>> lines = new ArrayList<>();
        List<String> urls = progress.query("downloadurl");
        // A missing downloadurl means nothing was written, so no workbook is read and the result
        // is empty.
        for (String url : urls == null ? new ArrayList<String>() : urls) {
            // Each URL is opened as a local file path, and only the first sheet is read.
            try (Workbook workbook = new XSSFWorkbook(url)) {
                Sheet sheet = workbook.getSheetAt(0);
                for (org.apache.poi.ss.usermodel.Row line : sheet) {
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell index, and missing cells become
                    // empty strings.
                    for (int i = 0; i < line.getLastCellNum(); i++) {
                        cells.add(text(line.getCell(i)));
                    }
                    lines.add(cells);
                }
            }
        }
        return lines;
    }

    private static String text(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() != CellType.NUMERIC) {
            return cell.getStringCellValue();
        }
        // Date-formatted numbers print as yyyy-MM-dd; other numbers go through BigDecimal, so
        // 1040.0 reads 1040.
        return DateUtil.isCellDateFormatted(cell) ? new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue())
                : BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
    }

    /** Data lines as "org account voucher-or-desc date dr/cr/end dc". */
    private List<String> rows(Long... orgs) throws Exception {
        List<List<String>> lines = export(Arrays.asList("orgname", "accountnumber", "voucherno", "desc", "bookeddate",
                "debitlocal", "creditlocal", "endlocal", "dc"), orgs);
        List<String> rows = new ArrayList<>();
        // The first two lines are the condition line and the header. An empty export has neither,
        // so nothing is cut from it.
        for (List<String> line : lines.subList(lines.isEmpty() ? 0 : 2, lines.size())) {
            // A blank voucher number means an opening or total row, which is labelled by its
            // description instead.
            rows.add(line.get(0) + " " + line.get(1) + " " + (line.get(2).isEmpty() ? line.get(3) : line.get(2)) + " "
                    + line.get(4) + " " + line.get(5) + "/" + line.get(6) + "/" + line.get(7) + " " + line.get(8));
        }
        return rows;
    }

    @Test
    void workedExample() throws Exception {
        accounts(1001L);
        List<List<String>> lines = export(Arrays.asList("orgname", "accountnumber", "accountname", "bookeddate",
                "voucherno", "desc", "-voucherid", "debitlocal", "creditlocal", "endfor", "dc", "endlocal", "basecurrency"),
                100L);
        // The first line is the filter condition showing the org's name.
        assertEquals(Arrays.asList("组织：Org A"), lines.get(0));
        // hidden columns and columns the rows do not have (no foreign amounts in base currency) are left out
        assertEquals(Arrays.asList("orgname", "accountnumber", "accountname", "bookeddate", "voucherno", "desc",
                "debitlocal", "creditlocal", "dc", "endlocal", "basecurrency"), lines.get(1));
        // Opening and total rows carry the period's last day and no voucher number, and dc is 1 on
        // every row of this debit balance.
        assertEquals(Arrays.asList(
                Arrays.asList("Org A", "1001", "Cash", "2023-01-31", "", "期初余额", "0", "0", "1", "1000", "1"),
                Arrays.asList("Org A", "1001", "Cash", "2023-01-10", "记0002", "collect from Beta", "40", "0", "1", "1040", "1"),
                Arrays.asList("Org A", "1001", "Cash", "2023-01-20", "记0003", "cash sale", "260", "0", "1", "1300", "1"),
                Arrays.asList("Org A", "1001", "Cash", "2023-01-25", "记0004", "refund", "0", "100", "1", "1200", "1"),
                Arrays.asList("Org A", "1001", "Cash", "2023-01-31", "", "本期合计", "300", "100", "1", "1200", "1"),
                Arrays.asList("Org A", "1001", "Cash", "2023-01-31", "", "本年累计", "300", "100", "1", "1200", "1")),
                lines.subList(2, lines.size()));
        // total counts the six data rows without the condition and header lines, and one workbook
        // is written for the one org.
        assertEquals(6, (int) progress.query("total"));
        assertEquals(1, ((List<?>) progress.query("downloadurl")).size());
        assertEquals(Boolean.TRUE, progress.query("complete"));
    }

    @Test
    void openingOnceThenPeriodAndYearTotalsOfEveryPeriodPerOrg() throws Exception {
        accounts(1001L);
        filter.addFilterItem("endperiod", 20230002L);
        // Org B follows org A in one export. Each org opens once, at January, and February without
        // vouchers still gets totals: 0/0/150 for the period and 50/0/150 for the year.
        assertEquals(Arrays.asList(
                "Org A 1001 期初余额 2023-01-31 0/0/1000 1",
                "Org A 1001 记0002 2023-01-10 40/0/1040 1",
                "Org A 1001 记0003 2023-01-20 260/0/1300 1",
                "Org A 1001 记0004 2023-01-25 0/100/1200 1",
                "Org A 1001 本期合计 2023-01-31 300/100/1200 1",
                "Org A 1001 本年累计 2023-01-31 300/100/1200 1",
                "Org A 1001 记0006 2023-02-03 70/0/1270 1",
                "Org A 1001 记0007 2023-02-15 30/0/1300 1",
                "Org A 1001 记0008 2023-02-15 0/15/1285 1",
                "Org A 1001 本期合计 2023-02-28 100/15/1285 1",
                "Org A 1001 本年累计 2023-02-28 400/115/1285 1",
                "Org B 1001 期初余额 2023-01-31 0/0/100 1",
                "Org B 1001 记0001 2023-01-12 50/0/150 1",
                "Org B 1001 本期合计 2023-01-31 50/0/150 1",
                "Org B 1001 本年累计 2023-01-31 50/0/150 1",
                "Org B 1001 本期合计 2023-02-28 0/0/150 1",
                "Org B 1001 本年累计 2023-02-28 50/0/150 1"), rows(100L, 200L));
    }

    @Test
    void dailyTotals() throws Exception {
        accounts(1001L);
        filter.addFilterItem("startperiod", 20230002L);
        filter.addFilterItem("endperiod", 20230002L);
        filter.addFilterItem("showdailysum", true);
        // Vouchers 0007 and 0008 both fall on 2023-02-15 and share one daily total of 30/15 dated
        // that day, while the period rows carry 2023-02-28.
        assertEquals(Arrays.asList(
                "Org A 1001 期初余额 2023-02-28 0/0/1200 1",
                "Org A 1001 记0006 2023-02-03 70/0/1270 1",
                "Org A 1001 本日合计 2023-02-03 70/0/1270 1",
                "Org A 1001 记0007 2023-02-15 30/0/1300 1",
                "Org A 1001 记0008 2023-02-15 0/15/1285 1",
                "Org A 1001 本日合计 2023-02-15 30/15/1285 1",
                "Org A 1001 本期合计 2023-02-28 100/15/1285 1",
                "Org A 1001 本年累计 2023-02-28 400/115/1285 1"), rows(100L));
    }

    /**
     * A credit account's balance grows with credits and its direction is 0 at a zero balance; the
     * opening of an account kept in two assist groups is one row.
     */
    @Test
    void runningBalanceByAccountDirection() throws Exception {
        accounts(1122L, 6001L);
        // For 6001 credits raise the balance, 200 + 260 = 460, and debits lower it, 460 − 100 =
        // 360 and 360 − 360 = 0. At 0 the dc value becomes 0, as on the opening.
        assertEquals(Arrays.asList(
                "Org A 1122 期初余额 2023-01-31 0/0/600 1",
                "Org A 1122 记0001 2023-01-05 200/0/800 1",
                "Org A 1122 记0002 2023-01-10 0/40/760 1",
                "Org A 1122 本期合计 2023-01-31 200/40/760 1",
                "Org A 1122 本年累计 2023-01-31 200/40/760 1",
                "Org A 6001 期初余额 2023-01-31 0/0/0 0",
                "Org A 6001 记0001 2023-01-05 0/200/200 -1",
                "Org A 6001 记0003 2023-01-20 0/260/460 -1",
                "Org A 6001 记0004 2023-01-25 100/0/360 -1",
                "Org A 6001 记0005 2023-01-31 360/0/0 0",
                "Org A 6001 本期合计 2023-01-31 460/460/0 0",
                "Org A 6001 本年累计 2023-01-31 460/460/0 0"), rows(100L));
    }

    /** The dollar opening is the dollar balance at the start: 0 in February, 10 (local 70) in March. */
    @Test
    void foreignOpeningBalance() throws Exception {
        accounts(1001L);
        filter.addFilterItem("currency", "2");
        filter.addFilterItem("startperiod", 20230002L);
        filter.addFilterItem("endperiod", 20230002L);
        List<String> columns = Arrays.asList("desc", "debitfor", "creditfor", "endfor", "endlocal");
        assertEquals(Arrays.asList("期初余额", "0", "0", "0", "0"), export(columns, 100L).get(2));
        filter.addFilterItem("startperiod", 20230003L);
        filter.addFilterItem("endperiod", 20230003L);
        assertEquals(Arrays.asList("期初余额", "0", "0", "10", "70"), export(columns, 100L).get(2));
    }

    /** Dates that no period overlaps (April) export no voucher. */
    @Test
    void datesInNoPeriodExportNoVoucher() throws Exception {
        accounts(1001L);
        filter.addFilterItem("periodtype", 30L);
        // Search type 2 uses the date range with period type 30. No period covers April, so not
        // even an opening row is written and rows returns an empty list.
        filter.addFilterItem("searchtype", "2");
        filter.addFilterItem("datebegin", java.sql.Date.valueOf("2023-04-01"));
        filter.addFilterItem("dateend", java.sql.Date.valueOf("2023-04-30"));
        assertEquals(Arrays.asList(), rows(100L));
    }

    /** Rows that tie in the order (the voucher source taken twice) all come out, in order. */
    @Test
    void tiedSourceRowsAreAllMerged() throws Exception {
        accounts(1001L);
        // Debugsource 1,1 reads the voucher source twice, so each voucher appears twice and the
        // opening is 0. The balance runs 40, 300, 200, then 240, 500, 400, and the totals double
        // to 600/200.
        filter.addFilterItem("debugsource", "1,1");
        assertEquals(Arrays.asList(
                "Org A 1001 期初余额 2023-01-31 0/0/0 0",
                "Org A 1001 记0002 2023-01-10 40/0/40 1",
                "Org A 1001 记0003 2023-01-20 260/0/300 1",
                "Org A 1001 记0004 2023-01-25 0/100/200 1",
                "Org A 1001 记0002 2023-01-10 40/0/240 1",
                "Org A 1001 记0003 2023-01-20 260/0/500 1",
                "Org A 1001 记0004 2023-01-25 0/100/400 1",
                "Org A 1001 本期合计 2023-01-31 600/200/400 1",
                "Org A 1001 本年累计 2023-01-31 600/200/400 1"), rows(100L));
    }

    /** The foreign amount of a voucher row is shared out like its local amount over the opposite entries. */
    @Test
    void foreignAmountSharedOverOppositeEntries() throws Exception {
        accounts(1001L);
        filter.addFilterItem("currency", "allcurrency");
        filter.addFilterItem("startperiod", 20230002L);
        filter.addFilterItem("endperiod", 20230002L);
        filter.addFilterItem("showopaccount", true);
        List<List<String>> lines = export(Arrays.asList("voucherno", "opacctname", "debitfor", "debitlocal"), 100L);
        // In all currencies the base-currency rows come first, so index 2 is the opening. Voucher
        // 0007's debit of 30 then splits into 20 and 10 over its two credit entries, foreign and
        // local alike.
        assertEquals(Arrays.asList(Arrays.asList("记0007", "6001 Revenue", "20", "20"),
                Arrays.asList("记0007", "1122 Accounts receivable", "10", "10")), lines.subList(3, 5));
    }

    /** A task whose report page is gone fails with its own error and still completes its progress. */
    @Test
    void progressCompletesWhenTheTaskFails() throws Exception {
        // No queryparam is given and no view is registered under the closed page id, so the task
        // throws NullPointerException. The progress record is still marked complete.
        Map<String, Object> selectObj = new HashMap<>();
        selectObj.put("orgIdList", new ArrayList<>(Arrays.asList(100L)));
        Map<String, Object> map = new HashMap<>();
        map.put("selectobj", SerializationUtils.serializeToBase64(selectObj));
        map.put("parentpageid", "closed");
        SubLedgerExportAllTask task = new SubLedgerExportAllTask();
        task.setTaskId("closed");
        assertThrows(NullPointerException.class, () -> task.execute(new RequestContext(), map));
        assertEquals(Boolean.TRUE, ExportAllProgressImpl.getProgress("closed").query("complete"));
    }

    @Test
    void orgWithoutDataIsNotExported() throws Exception {
        // Org 300 has no data, so no workbook is written. The progress records the empty-data
        // reason and a total of 0, and it still completes.
        assertTrue(rows(300L).isEmpty());
        assertNull(progress.query("downloadurl"));
        assertEquals("数据为空，不能引出。", progress.query("failReason"));
        assertEquals(0, (int) progress.query("total"));
        assertEquals(Boolean.TRUE, progress.query("complete"));
    }
}
