// Stand-in for the platform's cached DataSet (kd.bos.algo): rows kept under an id between requests.
package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {

    String getCacheId();

    /**
     * Rows from {@code start} (0-based), at most {@code limit} of them.
     */
    List<Row> getList(int start, int limit);

    int getRowCount();

    RowMeta getRowMeta();

    DataSet toDataSet(Algo algo, boolean closeOnEnd);
}
