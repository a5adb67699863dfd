package kd.fi.gl.report.subsidiary;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * The start-period balances of the subsidiary ledger, limited to the assist groups holding the
 * filter's assist values: for each flex filter item with values, the groups whose value of that
 * dimension is among them (value 0 = the dimension left empty, which group 0 and groups without
 * the dimension are); items without values do not limit.
 */
public class AssistBalanceQuery {

    private final FilterInfo filter;
    private final Map<String, CustomFlexProperty> customFlexProperties = new LinkedHashMap<>();

    public AssistBalanceQuery(FilterInfo filter) {
        this.filter = filter;
        for (FilterItemInfo item : filter.getFlexFilterItems()) {
            // One definition query per flex filter item, looked up by its flex field.
            DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "name, valuetype, valuesource, disprops",
                    new QFilter[] {new QFilter("flexfield", "=", item.getPropName())});
            FlexProperty property = new FlexProperty();
            property.setName(new LocaleString(type.getString("name")));
            property.setValueType(type.getString("valuetype"));
            property.setValueSource(type.getString("valuesource"));
            property.setDisplayProp(type.getString("disprops"));
            // The LinkedHashMap keeps filter order, so the joined assist columns come out in that
            // order.
            customFlexProperties.put(item.getPropName(), new CustomFlexProperty(item.getPropName(), property));
        }
    }

    /**
     * The balances of the start period of the filter's org and child orgs, book (0 = the org's
     * main book) and account table, in the selected assist groups, with one more column per
     * assist dimension for each alias given ({@link CustomFlexProperty#getInnerPropAlia}).
     *
     * @param param the options; its assist groups are set here
     */
    public DataSet query(QueryParam param, String selectFields, String[] assistAliasPrefixes) {
        Set<Long> groups = selectedGroups();
        // Null means no item limits the groups, so the param's assist groups are left as they
        // were.
        if (groups != null) {
            param.setAssGrpIds(groups);
        }
        Set<Long> orgs = SubsiDiaryHelper.getChildOrgId(filter);
        // The filter's own org is queried together with its child orgs.
        orgs.add(filter.getLong("org"));
        long bookType = filter.getLong("booktype");
        // Book type 0 stands for the org's main book. When the org has none, 0 is passed on.
        if (bookType == 0L) {
            AccountBookInfo book = AccSysUtil.getDefaultBookFromAccSys(filter.getLong("org"));
            bookType = book == null ? 0L : book.getBookTypeId();
        }
        // start is both the begin and the end period, so only that one period's balances come
        // back.
        long start = filter.getLong("startperiod");
        // kd_hg is the join key for the assist columns. It is selected only when columns will be
        // joined and is removed again at the end.
        String select = assistAliasPrefixes.length == 0 ? selectFields : selectFields + ", assgrp kd_hg";
        DataSet balance = BalanceQueryExecutor.getInstance().getBalance(select, orgs.toArray(new Long[0]), bookType,
                filter.getLong("accounttable"), start, start, param);
        for (String prefix : assistAliasPrefixes) {
            for (CustomFlexProperty flex : customFlexProperties.values()) {
                // One query per alias prefix and dimension, giving that dimension's value keyed by
                // group id.
                DataSet values = QueryServiceHelper.queryDataSet(getClass().getName(), flex.table(),
                        "hg, " + prefix + " " + flex.getInnerPropAlia(prefix),
                        new QFilter[] {new QFilter("asstype", "=", flex.key)}, null);
                // The field list is read again on every pass because each join adds a column.
                List<String> fields = SubsiDiaryHelper.getSetField(balance);
                // A left join keeps balance rows whose group lacks this dimension. Their new
                // column is null.
                balance = balance.leftJoin(values).on("kd_hg", "hg").select(fields.toArray(new String[0]),
                        new String[] {flex.getInnerPropAlia(prefix)}).finish();
            }
        }
        // kd_hg is removed only in the case where it was added.
        return assistAliasPrefixes.length == 0 ? balance : balance.removeFields("kd_hg");
    }

    /**
     * The assist dimensions of the filter by flex field.
     */
    public Map<String, CustomFlexProperty> getCustomFlexProperties() {
        return customFlexProperties;
    }

    /**
     * The groups holding the filter's assist values, or null when no item has values.
     */
    private Set<Long> selectedGroups() {
        Set<Long> result = null;
        for (FilterItemInfo item : filter.getFlexFilterItems()) {
            Object value = item.getValue();
            // Values that are not a Set, or an empty Set, do not limit the groups.
            if (!(value instanceof Set) || ((Set<?>) value).isEmpty()) {
                continue;
            }
            CustomFlexProperty flex = customFlexProperties.get(item.getPropName());
            Set<Object> values = new HashSet<>();
            boolean empty = false;
            for (Object v : (Set<?>) value) {
                // Null or 0 selects "dimension left empty". It is compared as text, so Long 0 and
                // "0" both count.
                if (v == null || "0".equals(String.valueOf(v))) {
                    empty = true;
                } else {
                    values.add(v);
                }
            }
            // The groups holding one of the chosen non-empty values in this dimension.
            Set<Long> groups = hgs(flex.table(), new QFilter("asstype", "=", flex.key).and(new QFilter("assval", "in", values)));
            if (empty) {
                // Every group id found in either assist table, minus those that have this
                // dimension, leaves the groups without it. Group 0 is added on top.
                Set<Long> all = hgs("gl_assist_bd", null);
                all.addAll(hgs("gl_assist_txt", null));
                all.removeAll(hgs(flex.table(), new QFilter("asstype", "=", flex.key)));
                all.add(0L);
                groups.addAll(all);
            }
            // Items are intersected, so a group must match every item. For example, {1,2,5} and
            // {2,5,7} give {2,5}.
            if (result == null) {
                result = groups;
            } else {
                result.retainAll(groups);
            }
        }
        return result;
    }

    private Set<Long> hgs(String table, QFilter filter) {
        Set<Long> ids = new HashSet<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), table, "hg",
                filter == null ? null : filter.toArray(), null)) {
            for (Row row : rows) {
                // A group has one row per dimension, so the set removes repeated ids.
                ids.add(row.getLong("hg"));
            }
        }
        return ids;
    }

    /**
     * One assist dimension: its flex field and its property.
     */
    public static class CustomFlexProperty {

        public final FlexProperty property;
        private final String key;

        CustomFlexProperty(String key, FlexProperty property) {
            this.key = key;
            this.property = property;
        }

        /**
         * The alias spec of assist columns taken from a column of the assist group rows itself
         * ({@code assval}), not from a property of the value's record.
         */
        public static String ofNoneDetailAlia(String prefix) {
            // The prefix comes back unchanged.
            return prefix;
        }

        /**
         * The column of this dimension for the spec: named by its flex field, so the report's
         * dimension columns line up with its flex filter items.
         */
        public String getInnerPropAlia(String prefix) {
            // The prefix does not change the name: every spec yields the flex field.
            return key;
        }

        private String table() {
            // Manual text dimensions are kept in gl_assist_txt, all others in gl_assist_bd.
            return AssistValueType.isManualTxt(property.getValueType()) ? "gl_assist_txt" : "gl_assist_bd";
        }
    }
}
