// Part of the platform stand-in (kd.bos.algo): a DataSet that is an H2 query, run when first read.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.db.DB;

/**
 * Every operation wraps this query in a new one, so a chain of operations is one SQL statement
 * that H2 runs when the rows are first read; a chain nested deeper than {@link #DEEP_QUERY} derived
 * tables, or longer than {@link #LONG_QUERY}, is run when it is made. Rows made in Java (builders, caches) are first put into a table of
 * their own.
 */
public class SqlDataSet implements DataSet {

    private static final AtomicInteger TABLES = new AtomicInteger();

    private String sql;
    private List<Object> params;
    private RowMeta rowMeta;
    private List<Object[]> rows;
    private int position;

    /**
     * @param sql    a query; {@code ?} marks a parameter
     * @param params the parameters' values, in order
     */
    public SqlDataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
        if (sql.length() > LONG_QUERY || sql.split("FROM \\(", -1).length > DEEP_QUERY + 1) {
            // A DataSet used several times (copies, joins, unions of one source) would be nested
            // into ever longer SQL that H2 plans slowly: its rows are put into a table of their
            // own instead.
            SqlDataSet table = of(getRowMeta(), rows());
            this.sql = table.sql;
            this.params = table.params;
            this.rows = null;
        }
    }

    /**
     * Puts rows into a table of their own and returns the DataSet that reads them back in order.
     */
    public static SqlDataSet of(RowMeta meta, List<Object[]> rows) {
        String table = "kd_rows_" + TABLES.incrementAndGet();
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(table).append(" (kd_seq INT");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        StringBuilder select = new StringBuilder();
        for (Field field : meta.getFields()) {
            String name = Expr.quote(field.getName());
            create.append(", ").append(name).append(' ').append(field.getDataType().getSqlType());
            insert.append(", ?");
            select.append(select.length() == 0 ? "" : ", ").append(name);
        }
        Connection connection = DB.getConnection();
        try (Statement statement = connection.createStatement()) {
            statement.execute(create.append(')').toString());
            try (PreparedStatement ps = connection.prepareStatement(insert.append(')').toString())) {
                int seq = 0;
                for (Object[] row : rows) {
                    ps.setInt(1, seq++);
                    for (int i = 0; i < meta.getFieldCount(); i++) {
                        Object value = i < row.length ? row[i] : null;
                        // A string field keeps the text of any value (e.g. a comparable wrapper of a string).
                        boolean text = value != null && meta.getFields()[i].getDataType() == DataType.StringType;
                        ps.setObject(i + 2, toSql(text ? value.toString() : value));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        String query = "SELECT " + (select.length() == 0 ? "*" : select) + " FROM " + table + " ORDER BY kd_seq";
        SqlDataSet dataSet = new SqlDataSet(query, new ArrayList<>());
        dataSet.rowMeta = meta;
        return dataSet;
    }

    static Object toSql(Object value) {
        if (value instanceof java.util.Date && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static Object fromSql(Object value) {
        if (value instanceof Timestamp || value instanceof java.sql.Date) {
            return new java.util.Date(((java.util.Date) value).getTime());
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) value);
        }
        return value;
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    private static RowMeta metaOf(ResultSetMetaData md) throws SQLException {
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1), typeOf(md.getColumnType(i + 1)));
        }
        return new RowMeta(fields);
    }

    private PreparedStatement prepare(Connection connection, String query) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(query);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, toSql(params.get(i)));
        }
        return ps;
    }

    private SQLException fail(SQLException e) {
        return new SQLException(e.getMessage() + "\nDataSet query: " + sql + "\nparameters: " + params, e);
    }

    /**
     * The SQL of this DataSet, for logs and for the stand-in's own use.
     */
    public String getSql() {
        return sql;
    }

    private List<Object[]> rows() {
        if (rows == null) {
            Connection connection = DB.getConnection();
            synchronized (DB.class) {
                try (PreparedStatement ps = prepare(connection, sql); ResultSet rs = ps.executeQuery()) {
                    RowMeta meta = metaOf(rs.getMetaData());
                    if (rowMeta == null) {
                        rowMeta = meta;
                    }
                    List<Object[]> list = new ArrayList<>();
                    int count = meta.getFieldCount();
                    while (rs.next()) {
                        Object[] values = new Object[count];
                        for (int i = 0; i < count; i++) {
                            values[i] = fromSql(rs.getObject(i + 1));
                        }
                        list.add(values);
                    }
                    rows = list;
                } catch (SQLException e) {
                    throw new IllegalStateException(fail(e).getMessage(), e);
                }
            }
        }
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            synchronized (DB.class) {
                try (PreparedStatement ps = prepare(DB.getConnection(), sql)) {
                    rowMeta = metaOf(ps.getMetaData());
                } catch (SQLException e) {
                    throw new IllegalStateException(fail(e).getMessage(), e);
                }
            }
        }
        return rowMeta;
    }

    private SqlDataSet wrap(String head, String tail) {
        return new SqlDataSet(head + " FROM (" + sql + ") t" + tail, params);
    }

    static List<Object> concat(List<Object> a, List<Object> b) {
        List<Object> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /**
     * {@code expr AS "name"} for a projection item.
     */
    static String project(String item) {
        String[] parts = Expr.item(item);
        return Expr.sql(parts[0]) + " AS " + Expr.quote(parts[1]);
    }

    @Override
    public DataSet select(String[] items) {
        for (String item : items) {
            if (PRE_ROW.matcher(item).find()) {
                return selectByRow(items);
            }
        }
        List<String> columns = new ArrayList<>();
        for (String item : items) {
            columns.add(project(item));
        }
        return wrap("SELECT " + String.join(", ", columns), "");
    }

    @Override
    public DataSet select(String items) {
        return select(Expr.splitList(items).toArray(new String[0]));
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        // A field of the same name is replaced.
        List<String> added = new ArrayList<>();
        for (String alias : aliases) {
            added.add(alias.toLowerCase());
        }
        List<String> kept = new ArrayList<>();
        for (String name : getRowMeta().getFieldNames()) {
            if (!added.contains(name.toLowerCase())) {
                kept.add("t." + Expr.quote(name));
            }
        }
        StringBuilder columns = new StringBuilder("SELECT ").append(kept.size() == getRowMeta().getFieldCount()
                ? "t.*" : String.join(", ", kept));
        for (int i = 0; i < exprs.length; i++) {
            columns.append(columns.length() == 7 ? "" : ", ").append(Expr.sql(exprs[i])).append(" AS ")
                    .append(Expr.quote(aliases[i]));
        }
        return wrap(columns.toString(), "");
    }

    @Override
    public DataSet addBalanceField(String expr, String alias) {
        return addField("cast(" + expr + " as decimal)", alias);
    }

    @Override
    public DataSet addNullField(String... names) {
        StringBuilder columns = new StringBuilder("SELECT t.*");
        for (String name : names) {
            columns.append(", NULL AS ").append(Expr.quote(name));
        }
        return wrap(columns.toString(), "");
    }

    @Override
    public DataSet removeFields(String... names) {
        List<String> removed = new ArrayList<>();
        for (String name : names) {
            removed.add(name.trim().toLowerCase());
        }
        List<String> kept = new ArrayList<>();
        for (String name : getRowMeta().getFieldNames()) {
            if (!removed.contains(name.toLowerCase())) {
                kept.add(Expr.quote(name));
            }
        }
        return wrap("SELECT " + String.join(", ", kept), "");
    }

    @Override
    public DataSet filter(String expr) {
        return wrap("SELECT *", " WHERE " + Expr.sql(expr));
    }

    /**
     * ORDER BY items {@code expr [asc|desc]}.
     */
    static String orderItems(String[] fields) {
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            String text = field.trim();
            String direction = "";
            String lower = text.toLowerCase();
            if (lower.endsWith(" desc") || lower.endsWith(" asc")) {
                int cut = text.lastIndexOf(' ');
                direction = text.substring(cut).toUpperCase();
                text = text.substring(0, cut).trim();
            }
            items.add(Expr.sql(text) + direction);
        }
        return String.join(", ", items);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        if (fields == null || fields.length == 0) {
            return copy();
        }
        return wrap("SELECT *", " ORDER BY " + orderItems(fields));
    }

    @Override
    public DataSet top(int n) {
        return wrap("SELECT *", " FETCH FIRST " + n + " ROWS ONLY");
    }

    @Override
    public DataSet union(DataSet other) {
        SqlDataSet that = (SqlDataSet) other;
        return new SqlDataSet("SELECT * FROM (" + sql + ") t UNION ALL SELECT * FROM (" + that.sql + ") t",
                concat(params, that.params));
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new Grouping(new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Joining((SqlDataSet) other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    /**
     * A fresh reader of the same rows. The rows are computed once and the copy reads them from a
     * table of their own, so that chains that copy a DataSet often keep their SQL small.
     */
    @Override
    public DataSet copy() {
        return of(getRowMeta(), rows());
    }

    @Override
    public int count(String field, boolean distinct) {
        String what = distinct ? "COUNT(DISTINCT " + Expr.sql(field) + ")" : "COUNT(*)";
        SqlDataSet counted = wrap("SELECT " + what + " AS kd_count", "");
        return counted.rows().get(0)[0] == null ? 0 : ((Number) counted.rows().get(0)[0]).intValue();
    }

    @Override
    public boolean isEmpty() {
        return wrap("SELECT 1 AS kd_one", " FETCH FIRST 1 ROWS ONLY").rows().isEmpty();
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return Algo.register(getRowMeta(), new ArrayList<>(rows().subList(position, rows().size())));
    }

    @Override
    public boolean hasNext() {
        return position < rows().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new PersistedArrayRow(getRowMeta(), rows().get(position++), false);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        rows = null;
        position = 0;
    }

    @Override
    public String toString() {
        return "DataSet[" + sql + "]" + (params.isEmpty() ? "" : " " + params);
    }

    /** groupBy(...).sum(...)...finish(). */
    private final class Grouping implements GroupbyDataSet {

        private final List<String> keys = new ArrayList<>();
        private final List<String> keyColumns = new ArrayList<>();
        private final List<String> aggregates = new ArrayList<>();
        private final List<String[]> maxP = new ArrayList<>();
        private final java.util.Map<Integer, String> sumExprs = new java.util.LinkedHashMap<>();

        Grouping(String[] fields) {
            for (String field : fields) {
                String[] parts = Expr.item(field);
                keys.add(Expr.sql(parts[0]));
                keyColumns.add(Expr.sql(parts[0]) + " AS " + Expr.quote(parts[1]));
            }
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return sum(field, Expr.item(field)[1]);
        }

        /**
         * Sums keep the integral type of a field or expression, as the platform's do.
         */
        @Override
        public GroupbyDataSet sum(String expr, String alias) {
            String sum = "SUM(" + Expr.sql(expr) + ")";
            int index = getRowMeta().getFieldIndex(expr.trim(), false);
            if (index < 0) {
                sumExprs.put(aggregates.size(), expr);
            } else {
                DataType type = getRowMeta().getFields()[index].getDataType();
                if (type == DataType.LongType || type == DataType.IntegerType) {
                    sum = "CAST(" + sum + " AS " + type.getSqlType() + ")";
                }
            }
            aggregates.add(sum + " AS " + Expr.quote(alias));
            return this;
        }

        @Override
        public GroupbyDataSet maxP(String maxField, String valueField) {
            maxP.add(new String[] {maxField, valueField});
            aggregates.add("MAX(CASE WHEN kd_rank" + maxP.size() + " = 1 THEN " + Expr.sql(valueField) + " END) AS "
                    + Expr.quote(valueField));
            return this;
        }

        @Override
        public DataSet finish() {
            if (!sumExprs.isEmpty()) {
                // The types of the summed expressions, found with one statement.
                List<String> exprs = new ArrayList<>();
                sumExprs.values().forEach(e -> exprs.add(Expr.sql(e)));
                Field[] types = wrap("SELECT " + String.join(", ", exprs), "").getRowMeta().getFields();
                int i = 0;
                for (Integer position : sumExprs.keySet()) {
                    DataType type = types[i++].getDataType();
                    if (type == DataType.LongType || type == DataType.IntegerType) {
                        String aggregate = aggregates.get(position);
                        int as = aggregate.lastIndexOf(" AS ");
                        aggregates.set(position, "CAST(" + aggregate.substring(0, as) + " AS " + type.getSqlType() + ")"
                                + aggregate.substring(as));
                    }
                }
                sumExprs.clear();
            }
            String source = sql;
            if (!maxP.isEmpty()) {
                StringBuilder ranks = new StringBuilder("SELECT t.*");
                String partition = keys.isEmpty() ? "" : "PARTITION BY " + String.join(", ", keys) + " ";
                for (int i = 0; i < maxP.size(); i++) {
                    ranks.append(", ROW_NUMBER() OVER (").append(partition).append("ORDER BY ")
                            .append(Expr.sql(maxP.get(i)[0])).append(" DESC) AS kd_rank").append(i + 1);
                }
                source = ranks + " FROM (" + sql + ") t";
            }
            List<String> columns = new ArrayList<>(keyColumns);
            columns.addAll(aggregates);
            String query = "SELECT " + String.join(", ", columns) + " FROM (" + source + ") t"
                    + (keys.isEmpty() ? "" : " GROUP BY " + String.join(", ", keys));
            return new SqlDataSet(query, params);
        }
    }

    /** join(...).on(...).select(...).finish(). */
    private final class Joining implements JoinDataSet {

        private final SqlDataSet right;
        private final JoinType type;
        private final List<String> conditions = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;
        private String[] fields;

        Joining(SqlDataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            conditions.add(Expr.sql(Expr.stripSide(leftField), name -> "l." + Expr.quote(name)) + " = "
                    + Expr.sql(Expr.stripSide(rightField), name -> "r." + Expr.quote(name)));
            return this;
        }

        /**
         * Fields of either side: {@code left.}/{@code right.} name the side, otherwise a field of
         * the left side is taken from it and any other from the right.
         */
        @Override
        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        /** A side's items; on a row where that side matched nothing (its marker is null) each is null. */
        private void side(List<String> columns, String[] fields, String qualifier) {
            for (String field : fields) {
                String[] parts = Expr.item(field);
                columns.add("CASE WHEN " + qualifier + "kd_side IS NULL THEN NULL ELSE "
                        + Expr.sql(parts[0], name -> qualifier + Expr.quote(Expr.stripSide(name))) + " END AS "
                        + Expr.quote(parts[1]));
            }
        }

        @Override
        public DataSet finish() {
            if (leftFields == null && fields == null) {
                leftFields = getRowMeta().getFieldNames();
                List<String> names = new ArrayList<>();
                for (String name : right.getRowMeta().getFieldNames()) {
                    if (getRowMeta().getFieldIndex(name, false) < 0) {
                        names.add(name);
                    }
                }
                rightFields = names.toArray(new String[0]);
            }
            List<String> columns = new ArrayList<>();
            if (fields != null) {
                for (String field : fields) {
                    String[] parts = Expr.item(field);
                    columns.add(Expr.sql(parts[0], name -> (name.toLowerCase().startsWith("right.")
                            || !name.toLowerCase().startsWith("left.") && getRowMeta().getFieldIndex(name, false) < 0
                            ? "r." : "l.") + Expr.quote(Expr.stripSide(name))) + " AS " + Expr.quote(parts[1]));
                }
            }
            if (leftFields != null) {
                side(columns, leftFields, "l.");
                side(columns, rightFields, "r.");
            }
            String select = "SELECT " + String.join(", ", columns);
            String on = " ON " + (conditions.isEmpty() ? "1=1" : String.join(" AND ", conditions));
            // Each side carries a marker, null on the rows where that side matched nothing.
            String leftMarked = "(SELECT t.*, 1 AS kd_side FROM (" + sql + ") t) l";
            String rightMarked = "(SELECT t.*, 1 AS kd_side FROM (" + right.sql + ") t) r";
            if (type == JoinType.CROSS) {
                return new SqlDataSet(select + " FROM " + leftMarked + " CROSS JOIN " + rightMarked,
                        concat(params, right.params));
            }
            if (type != JoinType.FULL) {
                return new SqlDataSet(select + " FROM " + leftMarked + " " + type.name() + " JOIN " + rightMarked + on,
                        concat(params, right.params));
            }
            // H2 has no full join: the left join, then the right rows that matched nothing.
            String query = select + " FROM " + leftMarked + " LEFT JOIN " + rightMarked + on + " UNION ALL " + select
                    + " FROM " + leftMarked + " RIGHT JOIN " + rightMarked + on + " WHERE l.kd_side IS NULL";
            return new SqlDataSet(query, concat(concat(params, right.params), concat(params, right.params)));
        }
    }

    /** Queries longer than this, or nesting deeper, are run at once (see constructor). */
    private static final int LONG_QUERY = 20000;
    private static final int DEEP_QUERY = 6;
    private static final Pattern PRE_ROW = Pattern.compile("(?i)PreRowValue\\(\\s*(\\w*)\\s*\\)");

    /**
     * A projection using {@code PreRowValue(field)} (the field's value in the previous input row)
     * or {@code PreRowValue()} (this item's value in the previous output row; null on the first
     * row), e.g. running balances. The rows are computed one after another, in order.
     */
    private DataSet selectByRow(String[] items) {
        RowMeta in = getRowMeta();
        List<Object[]> input = new ArrayList<>(rows().subList(position, rows().size()));
        List<Object[]> refs = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (int k = 0; k < items.length; k++) {
            String[] parts = Expr.item(items[k]);
            Matcher matcher = PRE_ROW.matcher(parts[0]);
            StringBuffer expr = new StringBuffer();
            while (matcher.find()) {
                refs.add(new Object[] {k, matcher.group(1)});
                matcher.appendReplacement(expr, "?");
            }
            matcher.appendTail(expr);
            columns.add(Expr.sql(expr.toString()) + " AS " + Expr.quote(parts[1]));
        }
        StringBuilder values = new StringBuilder("SELECT ");
        for (int i = 0; i < in.getFieldCount(); i++) {
            Field field = in.getFields()[i];
            values.append(i == 0 ? "" : ", ").append("CAST(? AS ").append(field.getDataType().getSqlType())
                    .append(") AS ").append(Expr.quote(field.getName()));
        }
        String query = "SELECT " + String.join(", ", columns) + " FROM (" + values + ") t";
        List<Object[]> output = new ArrayList<>();
        RowMeta meta;
        synchronized (DB.class) {
            try (PreparedStatement ps = DB.getConnection().prepareStatement(query)) {
                meta = metaOf(ps.getMetaData());
                Object[] previousIn = null;
                Object[] previousOut = null;
                for (Object[] row : input) {
                    int p = 1;
                    for (Object[] ref : refs) {
                        String name = (String) ref[1];
                        Object value = null;
                        if (name.isEmpty()) {
                            value = previousOut == null ? null : previousOut[(Integer) ref[0]];
                        } else if (previousIn != null) {
                            int index = in.getFieldIndex(name, false);
                            value = index >= 0 ? previousIn[index] : previousOut[meta.getFieldIndex(name)];
                        }
                        ps.setObject(p++, toSql(value));
                    }
                    for (int i = 0; i < in.getFieldCount(); i++) {
                        ps.setObject(p++, toSql(i < row.length ? row[i] : null));
                    }
                    Object[] result = new Object[meta.getFieldCount()];
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        for (int i = 0; i < result.length; i++) {
                            result[i] = fromSql(rs.getObject(i + 1));
                        }
                    }
                    output.add(result);
                    previousIn = row;
                    previousOut = result;
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + "\nDataSet query: " + query, e);
            }
        }
        return of(meta, output);
    }
}
