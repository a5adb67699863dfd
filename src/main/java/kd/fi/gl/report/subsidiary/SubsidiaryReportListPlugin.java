/*
 * Builds the subsidiary ledger report on the two-batch total framework, using the subsidiary
 * detail query for the detail batch and the subsidiary total query for the grand total, and
 * adjusts the report columns after the base class has filled them.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.fi.gl.util.SubsiDiaryHelper;

public class SubsidiaryReportListPlugin extends TotalCalculateReportPlugin<Map<String, HashSet<Object>>> {
    public SubsidiaryReportListPlugin() {
        super(new SubsidiaryDetailQuery(), new SubsidiaryTotalQuery());
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        super.getColumns(columns);
        FilterInfo filterInfo = getQueryParam().getFilter();
        // On export the hidden entry-ID column is not added; the helper's account-type columns are
        // put in instead.
        if (SubsiDiaryHelper.isExport(filterInfo)) {
            return addLeftColumn(columns, filterInfo);
        }

        columns.add(createVentryColumn());
        return columns;
    }

    private List<AbstractReportColumn> addLeftColumn(List<AbstractReportColumn> columns, FilterInfo filterInfo) {
        List<AbstractReportColumn> leftColumns = new ArrayList<>();
        SubsiDiaryHelper.createAccountancyTypeColumns(leftColumns, filterInfo);
        // Inserting at index 0 puts the helper columns to the left of every existing column,
        // keeping their own order.
        columns.addAll(0, leftColumns);
        return columns;
    }

    /**
     * 隐藏的分录ID列
     */
    private ReportColumn createVentryColumn() {
        ReportColumn ventryColumn = new ReportColumn();
        ventryColumn.setHide(true);
        ventryColumn.setFieldKey("fentryid");
        ventryColumn.setFieldType("text");
        return ventryColumn;
    }
}
