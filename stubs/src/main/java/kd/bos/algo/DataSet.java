// Stand-in for the platform's DataSet (kd.bos.algo): a row stream whose operations the stand-in computes in H2.
package kd.bos.algo;

import java.util.Iterator;

/**
 * A stream of rows, read once ({@link #copy()} gives a fresh reader). String arguments are the
 * platform's SQL-like expressions, translated by {@link Expr}.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /**
     * Adds an amount field computed from an expression.
     */
    DataSet addBalanceField(String expr, String alias);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    /**
     * Adds fields holding null.
     */
    DataSet addNullField(String... names);

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();

    DataSet copy();

    /**
     * Counts the rows, or the distinct values of the field.
     */
    int count(String field, boolean distinct);

    DataSet filter(String expr);

    RowMeta getRowMeta();

    /**
     * Groups all rows into one.
     */
    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    boolean isEmpty();

    @Override
    Iterator<Row> iterator();

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    DataSet orderBy(String[] fields);

    DataSet removeFields(String... names);

    /**
     * Projects a comma-separated list of items.
     */
    DataSet select(String items);

    /**
     * Projects items {@code expr [[as] alias]}.
     */
    DataSet select(String[] items);

    DataSet top(int n);

    /**
     * Appends the rows of another DataSet, field by field in order.
     */
    DataSet union(DataSet other);
}
