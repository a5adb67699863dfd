package kd.fi.gl.util;

import java.util.List;

/**
 * The columns of a DataSet built from a list of T (see {@link DataSetHelper#buildDataSet}).
 */
public interface IDataSetMeta<T> {

    /**
     * The columns the DataSet gets, each read from every T.
     */
    List<ColumnMeta<T>> build();
}
