// Stand-in for the platform's DataSet factory (kd.bos.algo): builders and the cache of DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;

/**
 * Makes DataSets from rows appended in Java, and keeps cached DataSets under an id for later
 * requests ({@link #getCacheDataSet(String)}).
 */
public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new Builder(rowMeta);
    }

    /**
     * The cached DataSet of that id, or null when there is none (any more).
     */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CACHE.get(cacheId);
    }

    static CachedDataSet register(RowMeta meta, List<Object[]> rows) {
        Cached cached = new Cached(UUID.randomUUID().toString(), meta, rows);
        CACHE.put(cached.id, cached);
        return cached;
    }

    /**
     * Drops every cached DataSet, as the platform does when its cache expires.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    @Override
    public String toString() {
        return "Algo[" + key + "]";
    }

    private static final class Builder implements DataSetBuilder {

        private final RowMeta rowMeta;
        private final List<Object[]> rows = new ArrayList<>();

        Builder(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public DataSetBuilder append(Object[] values) {
            rows.add(values.clone());
            return this;
        }

        @Override
        public DataSetBuilder append(AbstractRow row) {
            return append(row.values());
        }

        @Override
        public DataSet build() {
            return SqlDataSet.of(rowMeta, rows);
        }
    }

    private static final class Cached implements CachedDataSet {

        private final String id;
        private final RowMeta rowMeta;
        private final List<Object[]> rows;

        Cached(String id, RowMeta rowMeta, List<Object[]> rows) {
            this.id = id;
            this.rowMeta = rowMeta;
            this.rows = rows;
        }

        @Override
        public String getCacheId() {
            return id;
        }

        @Override
        public List<Row> getList(int start, int limit) {
            List<Row> list = new ArrayList<>();
            for (int i = start; i < rows.size() && i < start + limit; i++) {
                list.add(new PersistedArrayRow(rowMeta, rows.get(i), false));
            }
            return list;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public RowMeta getRowMeta() {
            return rowMeta;
        }

        @Override
        public DataSet toDataSet(Algo algo, boolean closeOnEnd) {
            return SqlDataSet.of(rowMeta, rows);
        }
    }
}
