package kd.fi.gl.report.export.processor;

import java.util.List;

/**
 * Base of the processors that hand each batch on: {@link #work} numbers the batch, transforms it
 * with {@link #process} and gives the result to the next processor.
 */
public abstract class AbstractBatchTransformer<I, O> implements IBatchTransformer<I, O> {

    private final Integer batchSize;
    private int batchSeq;
    /**
     * Set by join; null for the last processor.
     */
    private IBatchTransformer<O, ?> nextProcessor;

    protected AbstractBatchTransformer(Integer batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public void work(List<I> batch) {
        // Counted before process, so getBatchSeq returns 1 while the first batch is processed.
        batchSeq++;
        List<O> result = process(batch);
        // An empty result is not passed on, so the next processor only gets non-empty batches.
        if (nextProcessor != null && !result.isEmpty()) {
            nextProcessor.work(result);
        }
    }

    /**
     * Transforms one batch; the result goes to the next processor.
     */
    protected abstract List<O> process(List<I> batch);

    @Override
    public void reset() {
        // Only the counter is cleared; the link to the next processor stays.
        batchSeq = 0;
    }

    @Override
    public void join(BatchProcessorChain<?, ?> chain, IBatchTransformer<O, ?> next) {
        this.nextProcessor = next;
    }

    /**
     * Runs {@link #beforeNextProcessorFireFinished()}, then tells the next processor the stream has
     * ended.
     */
    @Override
    public void finish() {
        // The hook runs only when there is a next processor, since a last processor has nowhere to
        // hand rows on.
        if (nextProcessor != null) {
            beforeNextProcessorFireFinished();
            nextProcessor.finish();
        }
    }

    /**
     * Hook run before the next processor is told the stream has ended: a processor holding rows
     * hands them on here.
     */
    protected void beforeNextProcessorFireFinished() {
    }

    /**
     * The number of the batch being processed, from 1 (0 before the first).
     */
    protected int getBatchSeq() {
        return batchSeq;
    }

    /**
     * The size of the batches the chain cuts for this processor when it is the first one.
     */
    protected Integer getBatchSize() {
        return batchSize;
    }

    protected IBatchTransformer<O, ?> getNextProcessor() {
        return nextProcessor;
    }
}
