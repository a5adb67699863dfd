package kd.fi.gl.report.common;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * One data source of a collector: what it selects, its filters, its query and the function that
 * turns its rows into output rows.
 */
public interface ISelector {

    /** The selected fields, in column order. */
    List<String> getQueryFields();

    /**
     * The filters getDataSet uses when it is given null.
     */
    QFilter[] getQFilters();

    IReportQuery getReportQuery();

    /**
     * The source rows under the given filters, or under the selector's own when null.
     */
    DataSet getDataSet(QFilter[] filters);

    /**
     * Turns this selector's rows into rows of its report query's row meta.
     */
    OutPutFunction getOutPutFunction();
}
