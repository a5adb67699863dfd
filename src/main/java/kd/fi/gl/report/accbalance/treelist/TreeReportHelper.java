package kd.fi.gl.report.accbalance.treelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Helpers of the tree and flat views of the balance reports.
 */
public final class TreeReportHelper {

    private TreeReportHelper() {
    }

    /**
     * One line per row, "field=value" for every field, for debug logging. Reads the DataSet, so
     * callers that still need it pass a copy.
     */
    public static List<String> printDataSet(DataSet ds) {
        String[] fields = ds.getRowMeta().getFieldNames();
        List<String> lines = new ArrayList<>();
        for (Row row : ds) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                line.append(i == 0 ? "" : ",").append(fields[i]).append('=').append(row.get(i));
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
