// Stand-in for the platform's batch state of a batched report (kd.bos.entity.report): a plain bean.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.CachedDataSet;

/**
 * The batch keys a plug-in's {@code queryBatchBy} returned (cached by the host), how many of them
 * make one batch, and the key rows of the batch being queried now.
 */
public class ByBatchInfo {

    private CachedDataSet batchBy;
    private List<Object> currentBatchRows;
    private int countPerBatch;

    public CachedDataSet getBatchBy() {
        return batchBy;
    }

    public void setBatchBy(CachedDataSet batchBy) {
        this.batchBy = batchBy;
    }

    /**
     * The key rows ({@code kd.bos.algo.Row}) of the current batch.
     */
    public List<Object> getCurrentBatchRows() {
        return currentBatchRows;
    }

    public void setCurrentBatchRows(List<Object> currentBatchRows) {
        this.currentBatchRows = currentBatchRows;
    }

    /**
     * Key rows per batch; 0 until the plug-in sets it.
     */
    public int getCountPerBatch() {
        return countPerBatch;
    }

    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }
}
