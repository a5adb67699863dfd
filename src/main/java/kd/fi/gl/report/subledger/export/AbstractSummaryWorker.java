/*
 * Folds a stream of row batches into running product rows that are emitted between the incoming
 * goods. For each goods row, hooks decide whether to emit the current product and start another,
 * whether to fold the goods into it, and whether to pass the goods on or recycle them. The current
 * product lives across batches, and the last one is flushed to the next processor when input
 * finishes.
 */
package kd.fi.gl.report.subledger.export;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.LogFactory;
import kd.fi.gl.report.export.processor.IBatchTransformer;

public abstract class AbstractSummaryWorker<T1 extends T2, T2>
        extends AbstractWorker<T1, T2>
        implements ISummaryWorker<T1, T2> {
    private T1 current;
    /**
     * Output limit per batch, read from a system property with a default of 200000.
     */
    private final int maxOutSize = Integer.parseInt(System.getProperty("fi.gl.export.subledger.summarywoker.maxsize", "200000"));

    @Override
    protected List<T2> process(List<T2> batchEntries) {
        List<T2> res = super.process(batchEntries);
        batchEntries.forEach(nextGoods -> {
            // The first product is created from the first goods, with null passed as the previous
            // product.
            if (current == null) {
                current = createNextProduct(current, nextGoods);
            }
            // The loop repeats while needOutputCurrent holds; with the default it stops only when
            // createNextProduct returns null, so subclasses must end it or the size cap will.
            while (needOutputCurrent(current, nextGoods)) {
                // res also counts passed-through goods; the break leaves only this loop, and the
                // goods are still consumed.
                if (res.size() > maxOutSize) {
                    LogFactory.getLog(getClass()).warn("break on max size.");
                    break;
                }
                beforeOutputCurrentProduct(current);
                res.add(current);
                current = createNextProduct(current, nextGoods);
            }
            if (needConsumeNext(current, nextGoods)) {
                consumeGoods(current, nextGoods);
            }
            if (!needThrowNextGoods(nextGoods)) {
                res.add(nextGoods);
            } else {
                // Dropped goods go back to the current context's row storage, so they must be
                // AbstractRow instances.
                SubLedgerQueryContext.getCurrent().getRowStorage().recycleOne((AbstractRow) nextGoods);
            }
        });
        return res;
    }

    @Override
    public boolean needOutputCurrent(T1 currentProduct, T2 nextGoods) {
        return currentProduct != null;
    }

    @Override
    public boolean needConsumeNext(T1 currentProduct, T2 nextGoods) {
        return currentProduct != null;
    }

    @Override
    public boolean needThrowNextGoods(T2 goods) {
        return false;
    }

    protected List<T2> outputWhenFinished() {
        if (current != null) {
            beforeOutputCurrentProduct(current);
            return Collections.singletonList(current);
        }
        return Collections.emptyList();
    }

    protected void beforeOutputCurrentProduct(T1 current) {
    }

    public T1 getCurrent() {
        return current;
    }

    @Override
    protected void beforeNextProcessorFireFinished() {
        super.beforeNextProcessorFireFinished();
        IBatchTransformer<T2, ?> nextProcessor = getNextProcessor();
        List<T2> products = outputWhenFinished();
        nextProcessor.work(products);
    }
}
