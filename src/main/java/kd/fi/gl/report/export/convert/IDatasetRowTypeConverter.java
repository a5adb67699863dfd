package kd.fi.gl.report.export.convert;

import kd.bos.algo.Row;

/**
 * Turns a source row of a data set into the row type a processor chain works on.
 *
 * @param <T> the chain's row type
 */
@FunctionalInterface
public interface IDatasetRowTypeConverter<T> {

    /**
     * @param context the chain's context ({@link kd.fi.bd.model.Context})
     * @param row the source row; the converter may give it back to a row storage, so it is not read
     *            after this call
     */
    T convert(Object context, Row row);
}
