package kd.fi.gl.report.export.processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.RecyclableRowStorage;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;

/**
 * An export pipeline: source rows are converted to the chain's row type, cut into batches and
 * pushed through the processors in order (the business workers, then the writer). The chain may
 * be fed several sources (e.g. one per org); after the feed flagged final, the processors are told
 * the stream has ended, each handing on what it still holds first.
 *
 * @param <I> the row type the processors work on
 * @param <O> what the last processor produces
 */
public class BatchProcessorChain<I, O> {

    private static final int DEFAULT_BATCH_SIZE = 1000;

    private final ExportOption option;
    private final IDatasetRowTypeConverter<I> converter;
    /**
     * Raw types, because each processor has its own input and output types.
     */
    private final List<IBatchTransformer> processors;
    private final Context context = new Context();
    private boolean finalDataSet;

    private BatchProcessorChain(ExportOption option, IDatasetRowTypeConverter<I> converter,
                                List<IBatchTransformer> processors) {
        this.option = option;
        this.converter = converter;
        this.processors = processors;
    }

    /**
     * The values shared along the run: what the caller registers (rowMeta, timer, rowStorage,
     * colIndexMap) and what the writer leaves (totalCount, downloadUrl).
     */
    public Context getContext() {
        return context;
    }

    public BatchProcessorChain<I, O> registerContext(String key, Object value) {
        context.registerContext(key, value);
        return this;
    }

    public ExportOption getOption() {
        return option;
    }

    /**
     * The processors in order, the first one fed by the converter.
     */
    public List<IBatchTransformer> getProcessors() {
        return Collections.unmodifiableList(processors);
    }

    /**
     * The next {@link #feed} is the last one: the stream ends after it.
     */
    public void setFinalDataSetFlag(boolean isFinal) {
        this.finalDataSet = isFinal;
    }

    /**
     * Converts the source's rows, pushes them through the processors in batches (the remainder as
     * a last, smaller batch) and, when this feed is flagged final, ends the stream.
     */
    @SuppressWarnings("unchecked")
    public void feed(Iterator<Row> source) {
        RecyclableRowStorage rowStorage = context.query("rowStorage");
        // On each feed, the option decides whether a registered row storage reuses the arrays
        // given back to it.
        if (rowStorage != null) {
            rowStorage.setRecycling(option.isRecycleRowStorage());
        }
        IBatchTransformer<I, ?> first = processors.get(0);
        // Batches are as big as the first processor asks when it is an AbstractBatchTransformer,
        // otherwise 1000. Its batch size must not be null, as it is unboxed to int here.
        int batchSize = first instanceof AbstractBatchTransformer
                ? ((AbstractBatchTransformer<I, ?>) first).getBatchSize() : DEFAULT_BATCH_SIZE;
        List<I> batch = new ArrayList<>(batchSize);
        while (source.hasNext()) {
            // The converter may give the source row back to the row storage, so only its result is
            // kept.
            batch.add(converter.convert(context, source.next()));
            if (batch.size() >= batchSize) {
                first.work(batch);
                // A new list for each batch, so a processor that keeps the list it was given does
                // not see it refilled.
                batch = new ArrayList<>(batchSize);
            }
        }
        // The rest goes as a smaller last batch. For example, 2500 rows in batches of 1000 give
        // 1000, 1000 and 500.
        if (!batch.isEmpty()) {
            first.work(batch);
        }
        // Only a final feed ends the stream; earlier feeds leave the processors holding their
        // state, so several sources make one output. The flag stays set after this feed.
        if (finalDataSet) {
            // finish cascades through each AbstractBatchTransformer down to the last processor.
            first.finish();
        }
    }

    /**
     * Puts a chain together: the converter and first processor, further processors in order, the
     * last processor; {@link #build()} joins each processor to the one after it.
     */
    public static class Builder<I, O> {

        private final ExportOption option;
        private final IDatasetRowTypeConverter<I> converter;
        private final List<IBatchTransformer> processors = new ArrayList<>();

        public Builder(ExportOption option, IDatasetRowTypeConverter<I> converter,
                       IBatchTransformer<I, ?> firstProcessor) {
            this.option = option;
            this.converter = converter;
            processors.add(firstProcessor);
        }

        public Builder<I, O> append(IBatchTransformer processor) {
            processors.add(processor);
            return this;
        }

        public Builder<I, O> appendLast(IBatchTransformer lastProcessor) {
            // The same as append; whichever processor is added last ends the chain.
            return append(lastProcessor);
        }

        @SuppressWarnings("unchecked")
        public BatchProcessorChain<I, O> build() {
            // The chain gets its own copy of the list, so later appends to the builder do not
            // change it. The processors themselves are shared and now joined to this chain.
            BatchProcessorChain<I, O> chain = new BatchProcessorChain<>(option, converter, new ArrayList<>(processors));
            for (int i = 0; i < processors.size(); i++) {
                // The last processor is joined with null as its next processor.
                processors.get(i).join(chain, i + 1 < processors.size() ? processors.get(i + 1) : null);
            }
            return chain;
        }
    }
}
