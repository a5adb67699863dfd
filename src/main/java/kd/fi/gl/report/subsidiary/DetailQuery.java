package kd.fi.gl.report.subsidiary;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;

/**
 * The detail batch of a {@link TotalCalculateReportPlugin}.
 *
 * @param <T> the selected object the report is queried for
 */
public interface DetailQuery<T> {

    /**
     * The detail rows; leaves in the context what the total batch needs.
     */
    DataSet query(ReportQueryParam param, T selectedObj, Context context);

    /**
     * The voucher rows the last query read.
     */
    int getDetailDsSize();

    /**
     * The most voucher rows read; below it the total is computed from the detail in the same batch.
     */
    int getDetailLimit();
}
