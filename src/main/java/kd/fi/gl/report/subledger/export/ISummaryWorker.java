package kd.fi.gl.report.subledger.export;

/**
 * A worker folding a stream of rows (goods) into summary rows (products); see
 * {@link AbstractSummaryWorker} for the order in which the steps are asked.
 *
 * @param <T1> the product type
 * @param <T2> the goods type
 */
public interface ISummaryWorker<T1 extends T2, T2> {

    /**
     * The product to start for the goods (the current product has just been output, or there is
     * none), or null for none.
     */
    T1 createNextProduct(T1 currentProduct, T2 nextGoods);

    /**
     * Adds the goods into the current product.
     */
    void consumeGoods(T1 currentProduct, T2 nextGoods);

    /**
     * Whether the current product is complete and goes out ahead of the goods.
     */
    boolean needOutputCurrent(T1 currentProduct, T2 nextGoods);

    /**
     * Whether the goods are added into the current product.
     */
    boolean needConsumeNext(T1 currentProduct, T2 nextGoods);

    /**
     * Whether the goods are dropped from the output (their row storage is given back).
     */
    boolean needThrowNextGoods(T2 goods);
}
