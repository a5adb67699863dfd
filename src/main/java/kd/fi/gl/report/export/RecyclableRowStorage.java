package kd.fi.gl.report.export;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * Pools of row value arrays, one per {@link RowMeta}, so the rows of an export can reuse the
 * arrays of rows already done with instead of allocating new ones. A pool keeps at most the batch
 * size given when it was opened; arrays beyond that are dropped.
 */
public class RecyclableRowStorage {

    /**
     * An identity map: each meta instance has its own pool, so two equal metas that are distinct
     * objects do not share arrays.
     */
    private final Map<RowMeta, Pool> pools = new IdentityHashMap<>();
    private boolean recycling = true;

    /**
     * Prepares the pool of the row meta; a pool already open is kept as it is.
     */
    public void openStorage(RowMeta meta, Integer batchSize) {
        // A later batch size for a meta already open is ignored. A null batch size gives a pool of
        // capacity 0, which keeps nothing.
        pools.computeIfAbsent(meta, m -> new Pool(batchSize));
    }

    /**
     * An array of the meta's field count: one given back earlier (its values are stale, the caller
     * overwrites them), or a new one.
     */
    public Object[] useOne(RowMeta meta) {
        Pool pool = pools.get(meta);
        Object[] values = pool == null ? null : pool.arrays.poll();
        // With no pool, or an empty one, a fresh array is made; the caller cannot tell the two
        // cases apart.
        return values != null ? values : new Object[meta.getFieldCount()];
    }

    /**
     * Gives the row's value array back to the pool of its meta; the row must not be read after.
     */
    public void recycleOne(AbstractRow row) {
        Pool pool = pools.get(row.getRowMeta());
        // An array is kept only while recycling is on, the pool has room and the array has the
        // meta's exact length, so useOne never hands out an array of the wrong size.
        if (recycling && pool != null && pool.arrays.size() < pool.capacity
                && row.values().length == row.getRowMeta().getFieldCount()) {
            // push and poll work on the same end, so the array given back last is handed out
            // first.
            pool.arrays.push(row.values());
        }
    }

    /**
     * Whether given-back arrays are kept for reuse (the export option's choice); true unless set.
     */
    public void setRecycling(boolean recycling) {
        this.recycling = recycling;
        if (!recycling) {
            // Turning recycling off also drops the pooled arrays, so none of them is handed out
            // again.
            pools.values().forEach(pool -> pool.arrays.clear());
        }
    }

    private static final class Pool {

        private final int capacity;
        private final Deque<Object[]> arrays = new ArrayDeque<>();

        private Pool(Integer capacity) {
            this.capacity = capacity == null ? 0 : capacity;
        }
    }
}
