/*
 * Base worker whose batch size comes from the current SubLedgerQueryContext; process logs a timing
 * mark named by worker class and batch sequence, and returns an empty LinkedList for subclasses to
 * append their output to.
 */
package kd.fi.gl.report.subledger.export;

import java.util.LinkedList;
import java.util.List;

import kd.fi.gl.report.export.processor.AbstractBatchTransformer;

public abstract class AbstractWorker<T1 extends T2, T2> extends AbstractBatchTransformer<T2, T2> {
    public AbstractWorker() {
        super(SubLedgerQueryContext.getCurrent().getBatchSize());
    }

    protected List<T2> process(List<T2> batchEntries) {
        String workerName = getClass().getSimpleName();
        int batchSeq = super.getBatchSeq();
        SubLedgerQueryContext.getCurrent().timer.time(String.format("%s on batch seq %s", workerName, batchSeq));
        return new LinkedList<>();
    }

    public abstract boolean isEnable();
}
