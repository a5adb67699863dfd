package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * One summing level over rows laid out by a row meta: rows with equal group-by values are summed
 * into one, field by field over the sum fields; every other field keeps the value of the group's
 * first row. Levels are chained from fine to coarse: a row put into a level goes on to its
 * parent.
 */
public class DataSchema {

    /**
     * Field positions in the row meta, in the order of the given names; names the meta lacks have
     * none.
     */
    private final int[] groupIndexes;
    private final int[] sumIndexes;
    private final RowMeta rowMeta;
    private DataSchema parent;
    /**
     * Keyed by the list of group-by values, so rows with equal values share a group. The map keeps
     * the order in which groups first came. With no group-by field every row lands under the empty
     * key and sums into one row.
     */
    private final Map<List<Object>, Object[]> data = new LinkedHashMap<>();

    private DataSchema(int[] groupIndexes, int[] sumIndexes, RowMeta rowMeta) {
        this.groupIndexes = groupIndexes;
        this.sumIndexes = sumIndexes;
        this.rowMeta = rowMeta;
    }

    /**
     * A level grouping by {@code groupBy} and summing {@code sumBy}; empty names and names the row
     * meta does not have are left out.
     */
    public static DataSchema getDataSchema(String[] groupBy, String[] sumBy, RowMeta rowMeta) {
        return new DataSchema(indexes(groupBy, rowMeta), indexes(sumBy, rowMeta), rowMeta);
    }

    private static int[] indexes(String[] names, RowMeta rowMeta) {
        return Arrays.stream(names).filter(name -> name != null && !name.trim().isEmpty())
                .mapToInt(name -> rowMeta.getFieldIndex(name.trim(), false)).filter(index -> index >= 0).toArray();
    }

    public void setParent(DataSchema parent) {
        this.parent = parent;
    }

    public DataSchema getParent() {
        return parent;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Adds a row into its group of this level and of every parent level.
     */
    public void outPutData(Object[] row) {
        List<Object> key = new ArrayList<>(groupIndexes.length);
        for (int index : groupIndexes) {
            key.add(row[index]);
        }
        Object[] sum = data.get(key);
        if (sum == null) {
            // The group's first row is copied, so summing into it never changes the caller's row,
            // which still goes on to the parent.
            data.put(key, row.clone());
        } else {
            for (int index : sumIndexes) {
                sum[index] = add(sum[index], row[index]);
            }
        }
        if (parent != null) {
            // The parent gets the incoming row, not this level's sum, so each level sums each row
            // exactly once.
            parent.outPutData(row);
        }
    }

    private static Object add(Object a, Object b) {
        // A null adds nothing: the other value is kept as it is.
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // Integer plus Integer and Long plus Long keep their type and wrap on overflow, as Java
        // int and long arithmetic does.
        if (a instanceof Integer && b instanceof Integer) {
            return (Integer) a + (Integer) b;
        }
        if (a instanceof Long && b instanceof Long) {
            return (Long) a + (Long) b;
        }
        // Mixed or other types are added through their text as BigDecimal. For example, Integer 1
        // and Long 2 give BigDecimal 3. Text that is not a number throws NumberFormatException.
        return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
    }

    /**
     * The summed rows of this level, one per group, in the order the groups first came.
     */
    public List<Object[]> getRows() {
        return new ArrayList<>(data.values());
    }

    /**
     * Whether the level groups by or sums the field at that index; other fields of a summed row
     * only hold its first row's value.
     */
    public boolean covers(int index) {
        return Arrays.stream(groupIndexes).anyMatch(i -> i == index) || Arrays.stream(sumIndexes).anyMatch(i -> i == index);
    }

    /**
     * Forgets the summed rows of this level and its parents.
     */
    public void clear() {
        data.clear();
        if (parent != null) {
            parent.clear();
        }
    }
}
