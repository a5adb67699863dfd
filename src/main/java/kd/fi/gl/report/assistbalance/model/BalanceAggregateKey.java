package kd.fi.gl.report.assistbalance.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * The key under which tree groups aggregate together: the assist values and the currency, the
 * measure unit left out (amounts of different units add up, their quantities do not).
 */
public class BalanceAggregateKey {

    private static final String CACHE_KEY = "fi.gl.assistbalance.balanceaggregatekey.cache";

    /** Instances made since the last reset (for the query's statistics log). */
    public static int INIT_COUNT = 0;

    private final List<Object> assistValues;
    private final Long currencyId;

    private BalanceAggregateKey(List<Object> assistValues, Long currencyId) {
        INIT_COUNT++;
        this.assistValues = assistValues;
        this.currencyId = currencyId;
    }

    /**
     * The key of the tree group; equal groups get the same instance within a thread.
     */
    @SuppressWarnings("unchecked")
    public static BalanceAggregateKey retrievalFromCacheOrBuild(TreeGroupKey key) {
        // The cache lives in the thread cache, so instances are shared only within one thread;
        // keys made in different threads are still equal through equals and hashCode.
        MultiIndexTreeCache<BalanceAggregateKey> cache = (MultiIndexTreeCache<BalanceAggregateKey>) ThreadCache.get(
                CACHE_KEY, () -> new MultiIndexTreeCache<>("BalanceAggregateKey", 100000));
        // The lookup path is the assist values in order followed by the currency; nothing else of
        // the tree group key enters it, so groups differing only in other fields get one key.
        List<Object> path = new ArrayList<>(key.getAssistValues());
        path.add(key.getCurrencyId());
        Object[] factors = path.toArray();
        BalanceAggregateKey value = cache.retrieval(factors);
        if (value == null) {
            // The new key keeps the group's own assist value list.
            value = new BalanceAggregateKey(key.getAssistValues(), key.getCurrencyId());
            cache.addData(value, factors);
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BalanceAggregateKey && assistValues.equals(((BalanceAggregateKey) o).assistValues)
                && Objects.equals(currencyId, ((BalanceAggregateKey) o).currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assistValues, currencyId);
    }
}
