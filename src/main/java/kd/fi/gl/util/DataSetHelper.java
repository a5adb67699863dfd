package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * DataSet helpers of the GL reports.
 */
public final class DataSetHelper {

    private static final Log LOG = LogFactory.getLog(DataSetHelper.class);

    private DataSetHelper() {
    }

    /**
     * Logs every row of a copy of the DataSet, so the caller can still read it.
     */
    public static void logDataSet(String tag, DataSet ds) {
        // Iterates a copy so the caller's DataSet is not used up by the loop.
        for (Row row : ds.copy()) {
            Object[] values = new Object[ds.getRowMeta().getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            LOG.info("{}: {}", tag, Arrays.toString(values));
        }
    }

    /** The field names in column order: index i holds the name of column i. */
    public static List<String> getIndexFieldName(RowMeta meta) {
        // A new list, so the caller may change it without touching the meta's array.
        return new ArrayList<>(Arrays.asList(meta.getFieldNames()));
    }

    /** The field names of the DataSet, in a list the caller may change. */
    public static List<String> getDataSetCols(DataSet ds) {
        return getIndexFieldName(ds.getRowMeta());
    }

    /**
     * A DataSet with one row per object, in list order, whose values the columns read. Only the
     * first maxRows objects that count toward the limit are kept; objects that do not count (such
     * as total rows) are always kept. Values of text columns are written as text.
     */
    public static <T> DataSet buildDataSet(List<T> rows, List<ColumnMeta<T>> columns, int maxRows,
                                           Predicate<T> countsTowardsLimit) {
        String[] names = new String[columns.size()];
        DataType[] types = new DataType[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).getName();
            types[i] = columns.get(i).getType();
        }
        DataSetBuilder builder = Algo.create(DataSetHelper.class.getName())
                .createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
        // A maxRows of 0 or less keeps only the rows that do not count toward the limit.
        int counted = 0;
        for (T row : rows) {
            if (countsTowardsLimit.test(row)) {
                // Counted rows past the limit are skipped, but the loop goes on so later uncounted
                // rows stay. With maxRows 2, the rows d1, d2, d3 and total give d1, d2, total.
                if (counted >= maxRows) {
                    continue;
                }
                counted++;
            }
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                Object value = columns.get(i).getValue(row);
                // Text columns get String.valueOf, so a Long id or a number lands as text. Null
                // stays null.
                values[i] = value != null && types[i] == DataType.StringType ? String.valueOf(value) : value;
            }
            builder.append(values);
        }
        return builder.build();
    }
}
