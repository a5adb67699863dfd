package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Helpers of the report queries.
 */
public final class RptUtil {

    private RptUtil() {
    }

    /**
     * Names of base data by id.
     */
    public static Map<Long, String> getIdNameMap(String entity, Set<Long> ids) {
        // Ids with no row in the entity are not in the map.
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(RptUtil.class.getName(), entity, "id, name",
                new QFilter[] {new QFilter("id", "in", ids)}, null)) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        return names;
    }

    /**
     * The assist dimensions the assist groups use, each as a map of its "name" and its "number"
     * (the dimension's flex field).
     */
    public static Collection<Map<String, String>> getAllAssgrpName(Set<Long> assgrpIds) {
        // One entry per flex field, in the order its first value came: base-data values before
        // text values, each ordered by id.
        Map<String, Map<String, String>> dimensions = new LinkedHashMap<>();
        for (DynamicObject value : assistValues(assgrpIds)) {
            String flexField = value.getString("asstype");
            // computeIfAbsent queries the dimension's type only once per flex field here.
            dimensions.computeIfAbsent(flexField, field -> {
                Map<String, String> dimension = new HashMap<>();
                dimension.put("name", assistType(field).getString("name"));
                dimension.put("number", field);
                return dimension;
            });
        }
        return new ArrayList<>(dimensions.values());
    }

    /**
     * The values of the assist groups: group id -> flex field -> (property -> display text). The
     * flex field itself maps to the value's name (or the text of a text dimension); each property
     * asked for in {@code flexFieldAndProps} maps to that field of the value's base data.
     */
    public static Map<Long, Map<String, Map<String, String>>> getAssgrpNameById(Set<Long> assgrpIds,
                                                                            Map<String, List<String>> flexFieldAndProps) {
        Map<Long, Map<String, Map<String, String>>> result = new HashMap<>();
        for (DynamicObject value : assistValues(assgrpIds)) {
            String flexField = value.getString("asstype");
            // "hg" is the assist group id; each group gets one map per flex field, and that map
            // keeps the order in which entries were put.
            Map<String, String> props = result.computeIfAbsent(value.getLong("hg"), id -> new HashMap<>())
                    .computeIfAbsent(flexField, field -> new LinkedHashMap<>());
            // The type is queried once for every value here; nothing caches it between values.
            String source = assistType(flexField).getString("valuesource");
            // With no value source there is no base data to load, so assval itself is shown.
            DynamicObject base = source == null || source.isEmpty() ? null
                    : BusinessDataServiceHelper.loadSingleFromCache(value.getLong("assval"), source);
            props.put(flexField, base == null ? value.getString("assval") : base.getString("name"));
            List<String> asked = flexFieldAndProps == null ? null : flexFieldAndProps.get(flexField);
            // Asked properties come only from base data; for a text value they are left out, not
            // set to null.
            if (base != null && asked != null) {
                for (String prop : asked) {
                    props.put(prop, base.getString(prop));
                }
            }
        }
        return result;
    }

    private static List<DynamicObject> assistValues(Set<Long> assgrpIds) {
        List<DynamicObject> values = new ArrayList<>();
        // Base-data values and text values sit in separate tables. Both are read, each ordered by
        // id, base data first.
        for (String entity : new String[] {"gl_assist_bd", "gl_assist_txt"}) {
            values.addAll(QueryServiceHelper.query(RptUtil.class.getName(), entity, "hg, asstype, assval",
                    new QFilter[] {new QFilter("hg", "in", assgrpIds)}, "id"));
        }
        return values;
    }

    private static DynamicObject assistType(String flexField) {
        // Finds the dimension's type by its flex field.
        return QueryServiceHelper.queryOne("bd_asstacttype", "name, valuesource",
                new QFilter[] {new QFilter("flexfield", "=", flexField)});
    }

    /**
     * a - b as a BigDecimal, a null or empty amount counting as zero. For example, 100 and null
     * give 100.
     */
    public static Object subtract(Object a, Object b) {
        // Both sides become BigDecimal, so the result is a BigDecimal even for two Integers. For
        // example, 100 and 30.5 give 69.5.
        return toDecimal(a).subtract(toDecimal(b));
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Values other than BigDecimal go through their text; for example, Integer 5 becomes 5.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * The leaf accounts at or under the given account numbers (an account is under a number when
     * its number starts with it) in the account table that the org may use, as account id to
     * master id; every version of an account is in it. Empty when no number is given.
     *
     * @param extraFilter a further filter on bd_accountview, or null
     */
    public static Map<Long, Long> getAllLeafAccountByNums(Set<String> numbers, long accountTable, Long orgId,
                                                          QFilter extraFilter) {
        Map<Long, Long> accounts = new HashMap<>();
        // Returns before any query, so numberFilter below is never left null.
        if (numbers == null || numbers.isEmpty()) {
            return accounts;
        }
        QFilter numberFilter = null;
        for (String number : numbers) {
            // A prefix match: "1001" also matches "10011" and "100101", so the number's own leaf
            // and every leaf under it are found.
            QFilter like = new QFilter("number", "like", number + "%");
            // The numbers are or-ed, so an account under any one of them qualifies.
            numberFilter = numberFilter == null ? like : numberFilter.or(like);
        }
        // Only leaves of the given account table are read, limited by getBaseDataFilter to those
        // the org may use.
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", accountTable),
            new QFilter("isleaf", "=", Boolean.TRUE), numberFilter, extraFilter,
            BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)};
        // try-with-resources closes the data set even when reading a row fails.
        try (DataSet rows = QueryServiceHelper.queryDataSet(RptUtil.class.getName(), "bd_accountview",
                "id, masterid", filters, null)) {
            for (Row row : rows) {
                // Keyed by id, so each version is its own entry, and versions share their master
                // id.
                accounts.put(row.getLong("id"), row.getLong("masterid"));
            }
        }
        return accounts;
    }
}
