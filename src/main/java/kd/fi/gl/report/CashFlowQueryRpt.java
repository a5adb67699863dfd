/*
 * Runs the cash flow report query in parallel from the report filter and hides optional columns to
 * match that filter.
 */
package kd.fi.gl.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.cashflow.CashFlowParallelQuery;

public class CashFlowQueryRpt extends AbstractReportListDataPlugin {
    private CashFlowQueryParam cfParam;

    public DataSet query(ReportQueryParam param, Object obj) {
        this.cfParam = new CashFlowQueryParam(param.getFilter(), "gl_rpt_cashflow");
        return new CashFlowParallelQuery(this.cfParam).execute();
    }

    /**
     * Relies on cfParam set by query, so query must run first; columns at positions 1 and 2 are
     * hidden unless the filter shows org and assist data.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        ReportColumn orgCol = (ReportColumn) columns.get(1);
        orgCol.setHide(!this.cfParam.isShowOrg());
        ReportColumn assCol = (ReportColumn) columns.get(2);
        assCol.setHide(!this.cfParam.isShowAssist());
        return columns;
    }
}
