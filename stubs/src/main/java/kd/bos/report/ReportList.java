// Stand-in for the platform's report list control (kd.bos.report): holds the columns the list shows.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

/**
 * The list control of a report page. The code passes it on to the export, whose workbook follows
 * the columns the list shows (the host sets them with {@link #setColumns}).
 */
public class ReportList {

    private List<AbstractReportColumn> columns = new ArrayList<>();

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }
}
