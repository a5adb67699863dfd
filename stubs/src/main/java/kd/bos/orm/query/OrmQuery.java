// Part of the platform stand-in (kd.bos.orm.query): turns an ORM query into one H2 query over the entity tables.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.algo.SqlDataSet;
import kd.bos.db.DB;

/**
 * Resolves property paths along references (a column whose comment names the entity it refers
 * to, joined on that entity's id) and entries (the child table {@code <entity>_<entry>}, joined
 * on its {@code pid}), and builds {@code SELECT ... FROM entity LEFT JOIN ... WHERE ... ORDER BY}
 * with every value as a parameter.
 */
public final class OrmQuery {

    private final String entity;
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final List<String> joins = new ArrayList<>();

    public OrmQuery(String entity) {
        if (DB.columns(entity) == null) {
            throw new IllegalArgumentException("No entity " + entity);
        }
        this.entity = entity;
    }

    /**
     * The SQL of a property path, joining what the path passes through.
     */
    public String column(String path) {
        if (path.trim().matches("-?\\d+")) {
            // A number (e.g. QFilter("1", "=", -1), always false) is itself.
            return path.trim();
        }
        String[] segments = path.trim().toLowerCase().split("\\.");
        String alias = "t0";
        String table = entity;
        String prefix = "";
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            DB.Column column = DB.columns(table).get(segment);
            String key = prefix + segment;
            if (column != null) {
                if (last || i == segments.length - 2 && "id".equals(segments[i + 1])) {
                    // "x.id" is the id x holds (e.g. assgrp.id), with no join.
                    return alias + "." + Expr.quote(segment);
                }
                if (column.ref == null) {
                    throw new IllegalArgumentException(table + "." + segment + " is not a reference (in " + path + ")");
                }
                alias = join(key, column.ref, "id", alias + "." + Expr.quote(segment));
                table = column.ref;
            } else if (DB.columns(table + "_" + segment) != null) {
                alias = join(key, table + "_" + segment, "pid", alias + ".id");
                table = table + "_" + segment;
                if (last) {
                    return alias + ".id";
                }
            } else {
                throw new IllegalArgumentException("Entity " + table + " has no field " + segment + " (in " + path + ")");
            }
            prefix = key + ".";
        }
        return alias;
    }

    private String join(String key, String table, String idColumn, String on) {
        String alias = joinAliases.get(key);
        if (alias == null) {
            alias = "t" + (joinAliases.size() + 1);
            joinAliases.put(key, alias);
            joins.add(" LEFT JOIN " + table + " " + alias + " ON " + alias + "." + idColumn + " = " + on);
        }
        return alias;
    }

    /**
     * The query of {@code fields} ("path [alias], ...") over the rows passing every filter.
     *
     * @param top the most rows, or 0 or less for all
     */
    public SqlDataSet dataSet(String fields, QFilter[] filters, String orderBy, int top) {
        List<Object> params = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String item : Expr.splitList(fields)) {
            if ("*".equals(item)) {
                columns.add("t0.*");
                continue;
            }
            String[] parts = Expr.item(item);
            columns.add(Expr.sql(parts[0], this::column) + " AS " + Expr.quote(parts[1]));
        }
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter.toSql(this::column, params));
                }
            }
        }
        List<String> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : Expr.splitList(orderBy)) {
                String text = item.trim();
                String direction = "";
                String lower = text.toLowerCase();
                if (lower.endsWith(" desc") || lower.endsWith(" asc")) {
                    direction = text.substring(text.lastIndexOf(' ')).toUpperCase();
                    text = text.substring(0, text.lastIndexOf(' ')).trim();
                }
                order.add(column(text) + direction);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns)).append(" FROM ")
                .append(entity).append(" t0");
        joins.forEach(sql::append);
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (top > 0) {
            sql.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
        }
        return new SqlDataSet(sql.toString(), params);
    }
}
