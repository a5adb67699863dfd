// Stand-in for the platform's ORM filter (kd.bos.orm.query): property, operator, value, nested with and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * A filter on entity properties (dotted paths such as {@code parent.masterid}). {@link #and} and
 * {@link #or} change this filter and return it; they apply in the order called.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private String expr;
    private Object[] exprParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * A filter written as an expression over properties, {@code ?} marking the parameters.
     */
    public static QFilter of(String expr, Object... params) {
        QFilter filter = new QFilter(null, null, null);
        filter.expr = expr;
        filter.exprParams = params;
        return filter;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /**
     * Adds a condition that must hold too; a null filter adds none.
     */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * The SQL condition of this filter and its nests; {@code column} turns a property path into
     * SQL, parameter values go to {@code params}.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql;
        if (expr != null) {
            sql = "(" + Expr.sql(expr, column) + ")";
            if (exprParams != null) {
                Collections.addAll(params, exprParams);
            }
        } else {
            sql = condition(column.apply(property), params);
        }
        for (Object[] nest : nests) {
            sql = "(" + sql + " " + nest[0] + " " + ((QFilter) nest[1]).toSql(column, params) + ")";
        }
        return sql;
    }

    private String condition(String column, List<Object> params) {
        switch (cp) {
            case "is null":
                return column + " IS NULL";
            case "is not null":
                return column + " IS NOT NULL";
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                params.addAll(values);
                return column + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
            default:
                Object v = plain(value);
                boolean not = "!=".equals(cp) || "<>".equals(cp);
                if (v == null && ("=".equals(cp) || not)) {
                    return column + (not ? " IS NOT NULL" : " IS NULL");
                }
                params.add(v);
                return column + " " + (not ? "<>" : cp) + " ?";
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                list.add(plain(v));
            }
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(plain(Array.get(value, i)));
            }
        } else if (value != null) {
            list.add(plain(value));
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(expr != null ? expr
                : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.insert(0, "(").append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return text.toString();
    }
    private String joinProperty;
    private String joinKey;
    private kd.bos.orm.ORMHint.JoinHint joinHint;

    /**
     * A filter that only says how to join a reference property: the property's entity is joined
     * where {@code joinKey} (a path through the property, e.g. {@code assgrp_f0001.hg}) equals the
     * property's own column and {@code condition} holds, as a LEFT or INNER join. It adds no
     * condition on the rows itself. The last argument is not used by the stand-in.
     */
    public static QFilter join(String property, String joinKey, QFilter condition, kd.bos.orm.ORMHint.JoinHint hint,
                               boolean flag) {
        QFilter filter = new QFilter(null, null, condition);
        filter.joinProperty = property;
        filter.joinKey = joinKey;
        filter.joinHint = hint;
        return filter;
    }

    /** The joined property of a {@link #join} filter, or null for a plain filter. */
    public String getJoinProperty() {
        return joinProperty;
    }

    /** The path the property's entity is joined on (see {@link #join}). */
    public String getJoinKey() {
        return joinKey;
    }

    public kd.bos.orm.ORMHint.JoinHint getJoinHint() {
        return joinHint;
    }
}
