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
            } else if (dynamic.containsKey(segment)) {
                kd.bos.entity.property.BasedataProp prop = dynamic.get(segment);
                alias = joinDynamic(key, prop, alias, table);
                table = prop.getComplexType().getName();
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
        List<QFilter> rowFilters = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && filter.getJoinProperty() != null) {
                joinFilters.put(filter.getJoinProperty().toLowerCase(), filter);
            } else {
                rowFilters.add(filter);
            }
        }
        filters = rowFilters.toArray(new QFilter[0]);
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
        joinParams.addAll(params);
        return new SqlDataSet(sql.toString(), joinParams);
    }
    private final Map<String, kd.bos.entity.property.BasedataProp> dynamic = new java.util.HashMap<>();
    private final Map<String, QFilter> joinFilters = new java.util.HashMap<>();
    private final List<Object> joinParams = new ArrayList<>();

    /**
     * A query of an entity type made at run time: the reference properties added to the type
     * ({@code MainEntityType.addProperty}) may be used in paths at any level where their column is.
     * Such a property reads the column named by its alias (a platform column name {@code f<name>}
     * or {@code f<name>id} stands for the column {@code <name>}) and joins its complex type's
     * entity on that entity's {@code hg} column when it has one (the assist-group tables keep the
     * group id there, one row per dimension) and on {@code id} otherwise, unless a
     * {@code QFilter.join} filter names the join.
     */
    public OrmQuery(kd.bos.entity.MainEntityType type) {
        this(type.getName());
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : type.getProperties()) {
            if (property instanceof kd.bos.entity.property.BasedataProp
                    && ((kd.bos.entity.property.BasedataProp) property).getComplexType() != null) {
                dynamic.put(property.getName().toLowerCase(), (kd.bos.entity.property.BasedataProp) property);
            }
        }
    }

    private String joinDynamic(String key, kd.bos.entity.property.BasedataProp prop, String alias, String table) {
        String joined = joinAliases.get(key);
        if (joined != null) {
            return joined;
        }
        String column = prop.getAlias() == null ? prop.getName() : prop.getAlias().toLowerCase();
        if (!DB.columns(table).containsKey(column)) {
            column = column.replaceAll("^f(.*?)(id)?$", "$1");
        }
        String target = prop.getComplexType().getName();
        QFilter spec = joinFilters.get(key);
        String targetKey = DB.columns(target).containsKey("hg") ? "hg" : "id";
        if (spec != null) {
            String path = spec.getJoinKey().toLowerCase();
            targetKey = path.substring(path.lastIndexOf('.') + 1);
        }
        joined = "t" + (joinAliases.size() + 1);
        joinAliases.put(key, joined);
        String on = joined + "." + Expr.quote(targetKey) + " = " + alias + "." + Expr.quote(column);
        if (spec != null && spec.getValue() != null) {
            on += " AND " + ((QFilter) spec.getValue()).toSql(this::column, joinParams);
        }
        boolean inner = spec != null && spec.getJoinHint() == kd.bos.orm.ORMHint.JoinHint.INNER;
        joins.add((inner ? " INNER JOIN " : " LEFT JOIN ") + target + " " + joined + " ON " + on);
        return joined;
    }
}
