// Stand-in for the platform's list-report data plug-in base (kd.bos.entity.report).
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/**
 * Base of a list report's data plug-in. The host sets the query parameter and the row selected in
 * the report's left tree (if any) with {@link #setQueryParam} / {@link #setSelectedObj}, then calls
 * {@link #query}, then {@link #getColumns} with the columns of the report's design.
 * <p>
 * A batched report answers {@link #queryBatchBy} with one row per batch key; the host then cuts
 * those rows into batches of {@link ByBatchInfo#getCountPerBatch()}, puts each batch into
 * {@code queryParam.byBatchInfo()} and calls {@link #query} once per batch.
 */
public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;
    private Object selectedObj;

    /**
     * The rows of the report for {@code queryParam}; {@code selectedObj} is what is selected in
     * the left tree, or null.
     */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /**
     * The report's columns; by default those of the design, unchanged.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    /**
     * The batch keys of a batched report, or null (the default) when the report is not batched.
     */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public Object getSelectedObj() {
        return selectedObj;
    }

    public void setSelectedObj(Object selectedObj) {
        this.selectedObj = selectedObj;
    }
}
