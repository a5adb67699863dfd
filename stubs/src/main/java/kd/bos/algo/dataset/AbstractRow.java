// Stand-in for the platform's row base class (kd.bos.algo.dataset): values in an array.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A row whose values sit in an array laid out by its {@link RowMeta}. The getters convert
 * between number types, as callers read a Long field as BigDecimal and the like.
 */
public abstract class AbstractRow implements Row {

    protected RowMeta rowMeta;
    protected Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values == null ? new Object[rowMeta.getFieldCount()] : values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object[] values() {
        return values;
    }

    public int size() {
        return values.length;
    }

    /**
     * A copy of this row that no later change of the source touches.
     */
    public AbstractRow persist() {
        return new PersistedArrayRow(rowMeta, values.clone(), false);
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return toBigDecimal(values[index]);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return toBigDecimal(get(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        return toBoolean(values[index]);
    }

    @Override
    public Boolean getBoolean(String field) {
        return toBoolean(get(field));
    }

    @Override
    public Date getDate(int index) {
        return (Date) values[index];
    }

    @Override
    public Date getDate(String field) {
        return (Date) get(field);
    }

    @Override
    public Integer getInteger(int index) {
        Long value = toLong(values[index]);
        return value == null ? null : value.intValue();
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(rowMeta.getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        return toLong(values[index]);
    }

    @Override
    public Long getLong(String field) {
        return toLong(get(field));
    }

    @Override
    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String field) {
        return getString(rowMeta.getFieldIndex(field));
    }

    static Long toLong(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text).longValue();
    }

    static BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    static Boolean toBoolean(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
