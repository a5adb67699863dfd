package kd.fi.gl.report.export.processor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.fileservice.FileService;
import kd.bos.report.ReportList;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.export.ExportOption;

/**
 * The last processor of an export chain: writes the rows into Excel workbooks laid out by the
 * report list's columns and stores them through the file service. A workbook has one sheet: the
 * condition line (the orgs of the run), the header of column captions, then one line per row.
 * The columns are the list's shown columns whose field the rows have (context "colIndexMap"), in
 * the list's order. At the end of the stream it leaves "totalCount" (the rows written, Integer)
 * and "downloadUrl" (the links of the stored workbooks; empty when no row was written) in the
 * chain's context. With the option's split by org, each org's rows go into a workbook of their
 * own.
 */
public class ReportExcelTransformer implements IBatchTransformer<Object, Void> {

    /**
     * The condition line and the header line. Data rows start at line index 2, and the freeze pane
     * keeps both lines in view.
     */
    private static final int HEADER_LINES = 2;

    private final ReportList reportList;
    private final Integer batchSize;
    private BatchProcessorChain<?, ?> chain;
    private List<ReportColumn> columns;
    private int[] indexes;
    private SXSSFWorkbook workbook;
    private Sheet sheet;
    private CellStyle dateStyle;
    private int lineCount;
    private Object currentOrg;
    private int totalCount;
    private final List<String> downloadUrls = new ArrayList<>();

    /**
     * @param batchSize the rows kept in memory while writing (older lines go to disk)
     */
    public ReportExcelTransformer(ReportList reportList, Integer batchSize) {
        this.reportList = reportList;
        this.batchSize = batchSize;
    }

    @Override
    public void join(BatchProcessorChain<?, ?> chain, IBatchTransformer<Void, ?> next) {
        this.chain = chain;
    }

    @Override
    public void work(List<Object> batch) {
        ExportOption option = chain.getOption();
        for (Object item : batch) {
            Row row = (Row) item;
            // Rows must come grouped by org. When the org changes, the open workbook is stored and
            // a new one is opened, so an org that comes back later gets a second workbook.
            if (option.isSplitByOrg() && workbook != null && !Objects.equals(currentOrg, row.get("org"))) {
                store();
            }
            if (workbook == null) {
                open();
                // Without the split by org, currentOrg stays null and the org is never compared.
                currentOrg = option.isSplitByOrg() ? row.get("org") : null;
            }
            write(row);
            // Counts the rows of every workbook of the run.
            totalCount++;
        }
    }

    /**
     * Stores the open workbook and leaves the count and the links in the chain's context.
     */
    @Override
    public void finish() {
        // With no row written no workbook was opened, so no link is added.
        if (workbook != null) {
            store();
        }
        Context context = chain.getContext();
        context.registerContext("totalCount", totalCount);
        // A copy, so that the list clear in reset does not empty the registered links.
        context.registerContext("downloadUrl", new ArrayList<>(downloadUrls));
    }

    @Override
    public void reset() {
        if (workbook != null) {
            // Disposing removes the temporary files of a workbook that was never stored.
            workbook.dispose();
            workbook = null;
        }
        // Cleared so the next open rereads colIndexMap; indexes is rebuilt together with the
        // columns.
        columns = null;
        totalCount = 0;
        downloadUrls.clear();
    }

    private void open() {
        // The columns are resolved once per run, at the first workbook; later workbooks of a split
        // run reuse them.
        if (columns == null) {
            Map<String, Integer> colIndexMap = chain.getContext().query("colIndexMap");
            columns = new ArrayList<>();
            addShownColumns(reportList.getColumns(), colIndexMap);
            // addShownColumns keeps only columns whose field key is in colIndexMap, so get never
            // returns null here.
            indexes = columns.stream().mapToInt(column -> colIndexMap.get(column.getFieldKey())).toArray();
        }
        // Keeps batchSize lines in memory and flushes older ones to temporary files. A null
        // batchSize fails when it is unboxed to int.
        workbook = new SXSSFWorkbook(batchSize);
        sheet = workbook.createSheet();
        dateStyle = workbook.createCellStyle();
        // One date style per workbook, because a cell style belongs to the workbook that made it.
        dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
        String orgNames = chain.getOption().getOrgName();
        sheet.createRow(0).createCell(0).setCellValue(String.format(
                ResManager.loadKDString("组织：%s", "ReportExcelTransformer_0", "fi-gl-report"),
                orgNames == null ? "" : orgNames));
        org.apache.poi.ss.usermodel.Row header = sheet.createRow(1);
        for (int i = 0; i < columns.size(); i++) {
            AbstractReportColumn column = columns.get(i);
            // A column with no caption shows its field key instead.
            header.createCell(i).setCellValue(column.getCaption() == null ? columns.get(i).getFieldKey()
                    : column.getCaption().getLocaleValue());
        }
        sheet.createFreezePane(0, HEADER_LINES);
        lineCount = HEADER_LINES;
    }

    private void addShownColumns(List<AbstractReportColumn> listColumns, Map<String, Integer> colIndexMap) {
        for (AbstractReportColumn column : listColumns) {
            if (column instanceof ReportColumnGroup) {
                // Groups are flattened: their shown children take their places in the list's
                // order.
                addShownColumns(((ReportColumnGroup) column).getChildren(), colIndexMap);
            } else if (column instanceof ReportColumn && !((ReportColumn) column).isHide()
                    && colIndexMap.containsKey(((ReportColumn) column).getFieldKey())) {
                columns.add((ReportColumn) column);
            }
        }
    }

    /**
     * Numbers become number cells, dates date cells, anything else its text; nulls stay empty.
     */
    private void write(Row row) {
        org.apache.poi.ss.usermodel.Row line = sheet.createRow(lineCount++);
        for (int i = 0; i < indexes.length; i++) {
            Object value = row.get(indexes[i]);
            if (value == null) {
                // A null value makes no cell, so the cell stays blank rather than holding an empty
                // text.
                continue;
            }
            Cell cell = line.createCell(i);
            if (value instanceof Number) {
                // Numbers are written as double, so a BigDecimal keeps only the precision of a
                // double.
                cell.setCellValue(((Number) value).doubleValue());
            } else if (value instanceof Date) {
                cell.setCellValue((Date) value);
                cell.setCellStyle(dateStyle);
            } else {
                cell.setCellValue(value.toString());
            }
        }
    }

    /**
     * Writes the open workbook to a temporary file, hands it to the file service and keeps the
     * link.
     */
    private void store() {
        try {
            // The workbook is written to a temporary file first, because the upload reads it from
            // a stream.
            Path temp = Files.createTempFile("export", ".xlsx");
            try (OutputStream out = Files.newOutputStream(temp)) {
                workbook.write(out);
            } finally {
                // Disposed in finally, so the workbook's temporary files go even when writing
                // fails. The null makes the next row open a fresh workbook.
                workbook.dispose();
                workbook = null;
            }
            try (InputStream in = Files.newInputStream(temp)) {
                // Every workbook of a split run is uploaded under the same name, entityID plus
                // ".xlsx". The links are kept in the order the workbooks were stored.
                downloadUrls.add(FileService.upload(chain.getOption().getEntityID() + ".xlsx", in));
            }
            // The temporary file is deleted after the upload.
            Files.delete(temp);
        } catch (IOException e) {
            // Rethrown unchecked, since the processor methods declare no checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
