package kd.fi.gl.report.export.processor;

import java.util.List;

/**
 * A processor of an export chain: receives batches of I and hands batches of O to the processor
 * after it.
 */
public interface IBatchTransformer<I, O> {

    /**
     * Batches come in stream order; neither the chain nor AbstractBatchTransformer ever sends an
     * empty one.
     */
    void work(List<I> batch);

    /**
     * Clears the state left from an earlier run.
     */
    void reset();

    /**
     * Joins the processor to its chain: the chain it runs in and the processor after it (null for
     * the last one). Called by {@link BatchProcessorChain.Builder#build()}.
     */
    void join(BatchProcessorChain<?, ?> chain, IBatchTransformer<O, ?> next);

    /**
     * No more batches come: hand on what is still held, then tell the next processor.
     */
    void finish();
}
