package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * The grand-total row of a {@link TotalCalculateReportPlugin}.
 *
 * @param <T> the selected object the report is queried for
 */
public interface TotalQuery<T> {

    /**
     * The total computed in its own batch from what the detail batch left in the context.
     */
    DataSet query(ReportQueryParam param, T selectedObj, Context context);

    /**
     * The total computed from the detail rows, to be appended to them.
     */
    DataSet query(ReportQueryParam param, T selectedObj, DataSet detail, Context context);
}
