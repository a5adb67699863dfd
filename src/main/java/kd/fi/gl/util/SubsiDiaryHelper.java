package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportUtils;

/**
 * Helpers of the assist-dimension reports (subsidiary ledger, assist summary, assist
 * reconciliation), all reading the report's filter: org, booktype (0 = the org's main book),
 * accounttable, startperiod, endperiod, currency ("basecurrency", "allcurrency" or an id),
 * measureunits, account and one flex filter item per assist dimension (its value a set of assist
 * values, empty = any). The filter item "exportexcel" marks an export, its value "all" an export of
 * every assist value.
 */
public class SubsiDiaryHelper {

    private static final String EXPORT = "exportexcel";
    private static final String TYPE_TXT = "type_txt";

    private SubsiDiaryHelper() {
    }

    public static boolean isExport(FilterInfo filter) {
        // Any exportexcel item marks an export, whatever its value.
        return filter.getFilterItem(EXPORT) != null;
    }

    /**
     * An export of every assist value passing the filter, not only the selected one.
     */
    public static boolean isExportAll(FilterInfo filter) {
        return "all".equals(filter.getString(EXPORT));
    }

    /**
     * Appends one column per assist dimension of the filter, keyed by its flex field and named
     * after the dimension; base-data dimensions show their values' entity.
     */
    public static void createAccountancyTypeColumns(List<AbstractReportColumn> columns, FilterInfo filter) {
        for (FilterItemInfo item : filter.getFlexFilterItems()) {
            // Each flex item must name a bd_asstacttype flexfield, because the type's name is read
            // below.
            DynamicObject type = assistType(item.getPropName());
            ReportColumn column = new ReportColumn();
            column.setFieldKey(item.getPropName());
            column.setCaption(new LocaleString(type.getString("name")));
            String entity = valueEntity(type);
            // Text dimensions have no value entity and show plain text.
            column.setFieldType(entity == null ? "text" : "basedata");
            column.setEntityId(entity);
            columns.add(column);
        }
    }

    /**
     * The balances of the filter's start to end period.
     *
     * @param assgrpIds the assist groups, or null for all
     */
    public static DataSet getBalance(FilterInfo filter, String selectFields, List<Long> assgrpIds) {
        return getBalance(filter, selectFields, assgrpIds, filter.getLong("startperiod"), filter.getLong("endperiod"));
    }

    /**
     * The balances of the filter's org and its child orgs, book and leaf accounts
     * ({@link #getAcctIDs}) in currency and units of the filter, for the period range
     * ({@code BalanceQueryExecutor}).
     */
    public static DataSet getBalance(FilterInfo filter, String selectFields, List<Long> assgrpIds, long startPeriod,
                                     long endPeriod) {
        QueryParam param = new QueryParam();
        // The account version always comes from the filter's end period, even when another range
        // is passed. The account set then matches getAcctIDs, which also uses the end period.
        param.setAccountVersionPeriodId(filter.getLong("endperiod"));
        param.setAccountFilter(new QFilter("id", "in", getAcctIDs(filter)));
        // Leaf balances only, matching the leaf ids that getAcctIDs returns.
        param.setOnlyLeafAcctBal(true);
        if (assgrpIds != null) {
            param.setAssGrpIds(new HashSet<>(assgrpIds));
        }
        // No measureunits item means no unit filter. An empty selection passes an empty array.
        Long[] units = unitIds(filter);
        if (units != null) {
            param.setMeasureUnitIds(units);
        }
        String currency = filter.getString("currency");
        // Base currency sets no currency filter and turns the amount filter off. "allcurrency" or
        // no currency sets no filter at all. Any other value must parse as a Long id.
        if ("basecurrency".equals(currency)) {
            param.setAddAmountFilter(false);
        } else if (currency != null && !"allcurrency".equals(currency)) {
            param.setCurrencyIds(new Long[] {Long.parseLong(currency)});
        }
        // A set, so the filter's org is held once even if the child list contains it.
        Set<Long> orgs = getChildOrgId(filter);
        orgs.add(filter.getLong("org"));
        return BalanceQueryExecutor.getInstance().getBalance(selectFields, orgs.toArray(new Long[0]), bookType(filter),
                filter.getLong("accounttable"), startPeriod, endPeriod, param);
    }

    /**
     * Whether a voucher (status B or C) of the org, book and period range has an entry of one of
     * the assist groups on an account of the filter.
     */
    public static boolean isExistVoucher(FilterInfo filter, List<Long> assgrpIds) {
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", filter.getLong("org")),
            new QFilter("booktype", "=", bookType(filter)), new QFilter("billstatus", "in", new String[] {"B", "C"}),
            new QFilter("period", ">=", filter.getLong("startperiod")),
            new QFilter("period", "<=", filter.getLong("endperiod")), new QFilter("entries.assgrp", "in", assgrpIds),
            new QFilter("entries.account", "in", getAcctIDs(filter))};
        // Only existence matters here, so the DataSet is only tested for rows.
        return !QueryServiceHelper.queryDataSet(SubsiDiaryHelper.class.getName(), "gl_voucher", "id", filters, null)
                .isEmpty();
    }

    /**
     * One row per value list, one Long column per assist dimension of the filter (named by its
     * flex field), in the order of the filter's flex items.
     */
    public static DataSet createRows(List<List<Long>> rowValues, FilterInfo filter) {
        // Column order follows the flex items. Each row list must give its values in that order
        // and at that length.
        List<String> names = new ArrayList<>();
        for (FilterItemInfo item : filter.getFlexFilterItems()) {
            names.add(item.getPropName());
        }
        DataType[] types = new DataType[names.size()];
        Arrays.fill(types, DataType.LongType);
        DataSetBuilder builder = Algo.create(SubsiDiaryHelper.class.getName() + "#createRows")
                .createDataSetBuilder(new RowMeta(names.toArray(new String[0]), types));
        for (List<Long> values : rowValues) {
            builder.append(values.toArray());
        }
        return builder.build();
    }

    /**
     * The assist groups holding the selected assist values: column {@code hg} and one column per
     * dimension of the map (named by its flex field) with the group's value. The selection is a
     * DynamicObject (value in {@code <flex>_id}) or a map (flex field to a value, a list or a
     * set); a dimension without selected value, and every dimension when exporting all, takes the
     * map's filter set, or any value. When no group holds them all, the single row {@code hg} 0.
     *
     * @param assistMap flex field to (value type, filter set); {@code type_txt} marks text values
     */
    public static DataSet assToAssgrp(FilterInfo filter, Object assistValues,
                                      Map<String, Tuple2<String, Set<Object>>> assistMap) {
        DataSet groups = null;
        List<String> columns = new ArrayList<>();
        for (Map.Entry<String, Tuple2<String, Set<Object>>> entry : assistMap.entrySet()) {
            String flex = entry.getKey();
            // Text dimensions read gl_assist_txt and use "0" in the no-value filter. All others
            // read gl_assist_bd and use 0L.
            boolean text = TYPE_TXT.equals(entry.getValue().t1);
            // Exporting all, or having no selection, leaves the value null, so only the map's
            // filter set can narrow it.
            Object value = isExportAll(filter) || assistValues == null ? null : assistValues instanceof DynamicObject
                    ? ((DynamicObject) assistValues).get(flex + "_id") : ((Map<?, ?>) assistValues).get(flex);
            // An empty filter set counts as no set, so the dimension matches any value.
            if (value == null && entry.getValue().t2 != null && !entry.getValue().t2.isEmpty()) {
                value = entry.getValue().t2;
            }
            QFilter values = new QFilter("asstype", "=", flex);
            if (value instanceof Collection) {
                values.and(new QFilter("assval", "in", value));
            } else if (value != null) {
                values.and(new QFilter("assval", "=", value));
            } else {
                // With no value, every value except 0 (the text "0" for text dimensions) matches.
                values.and(new QFilter("assval", "!=", text ? "0" : 0L));
            }
            DataSet dimension = QueryServiceHelper.queryDataSet(SubsiDiaryHelper.class.getName(),
                    text ? "gl_assist_txt" : "gl_assist_bd", "hg, assval " + flex, values.toArray(), null);
            // The first dimension starts the set. Each later one inner-joins on hg, so only groups
            // with a match in every dimension stay. columns holds just the earlier dimensions, the
            // left side's fields.
            groups = groups == null ? dimension : groups.join(dimension, JoinType.INNER).on("hg", "hg")
                    .select(columns.toArray(new String[0]), new String[] {"hg", flex}).finish();
            // Added only after the join, because columns must name the left side's fields during
            // the join.
            columns.add(flex);
        }
        List<String> names = new ArrayList<>(columns);
        names.add(0, "hg");
        // Checked on a copy so that groups can still be read afterwards. An empty assistMap leaves
        // groups null.
        if (groups == null || groups.copy().isEmpty()) {
            // The fallback row has the same columns: hg 0 and null for each dimension. With an
            // empty map it holds only hg.
            DataType[] types = new DataType[names.size()];
            Arrays.fill(types, DataType.LongType);
            Object[] none = new Object[names.size()];
            none[0] = 0L;
            return Algo.create(SubsiDiaryHelper.class.getName() + "#assToAssgrp")
                    .createDataSetBuilder(new RowMeta(names.toArray(new String[0]), types)).append(none).build();
        }
        // Reorders the columns so hg comes first.
        return groups.select(names.toArray(new String[0]));
    }

    /**
     * The records of the dimension's value entity with those ids: column {@code baseid}.
     */
    public static DataSet queryBaseData(String propName, List<Long> ids) {
        // Text dimensions have no value entity. Only base-data or assistant dimensions fit here.
        String entity = valueEntity(assistType(propName));
        return QueryServiceHelper.queryDataSet(SubsiDiaryHelper.class.getName(), entity, "id baseid",
                new QFilter("id", "in", ids).toArray(), null);
    }

    /**
     * The filter's org and every org below it, in a set the caller may change.
     */
    public static Set<Long> getChildOrgId(FilterInfo filter) {
        return new HashSet<>(new QueryParamRpt(filter).getChildOrg());
    }

    /**
     * The leaf accounts the report covers: those of the account table carrying every assist
     * dimension of the filter (in the version valid at the end period), limited to the filter's
     * accounts and their leaves when accounts are chosen.
     */
    public static Set<Long> getAcctIDs(FilterInfo filter) {
        Set<String> flexFields = new HashSet<>();
        for (FilterItemInfo item : filter.getFlexFilterItems()) {
            flexFields.add(item.getPropName());
        }
        // Accounts carrying every flex field of the filter, in the account version of the end
        // period.
        Set<Long> ids = ReportUtils.getAccIdsByFlexFields(Collections.singletonList(filter.getLong("org")),
                filter.getLong("accounttable"), flexFields, filter.getLong("endperiod"));
        DynamicObjectCollection chosen = filter.getDynamicObjectCollection("account");
        if (chosen != null && !chosen.isEmpty()) {
            Set<Long> chosenIds = new HashSet<>();
            for (DynamicObject account : chosen) {
                chosenIds.add(account.getLong("id"));
            }
            // The chosen accounts that are leaves, plus every leaf below the chosen parents. ids
            // keeps only these, so it is empty when none match.
            Set<Long> leaves = getLeafAcct(chosenIds);
            getLeafIds(chosenIds, leaves);
            ids.retainAll(leaves);
        }
        return ids;
    }

    /**
     * Adds the leaf accounts below the parents (at any depth) to the result.
     */
    public static void getLeafIds(Set<Long> parentIds, Set<Long> result) {
        // The recursion ends on a level with no non-leaf children. Each level costs one query.
        if (parentIds == null || parentIds.isEmpty()) {
            return;
        }
        Set<Long> parents = new HashSet<>();
        for (DynamicObject child : QueryServiceHelper.query("bd_accountview", "id, isleaf",
                new QFilter[] {new QFilter("parent", "in", parentIds)})) {
            (child.getBoolean("isleaf") ? result : parents).add(child.getLong("id"));
        }
        getLeafIds(parents, result);
    }

    /**
     * The leaf accounts among the ids.
     */
    public static Set<Long> getLeafAcct(Set<Long> accountIds) {
        Set<Long> leaves = new HashSet<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id",
                new QFilter[] {new QFilter("id", "in", accountIds), new QFilter("isleaf", "=", Boolean.TRUE)})) {
            leaves.add(account.getLong("id"));
        }
        return leaves;
    }

    public static List<String> getSetField(DataSet ds) {
        return ReportUtils.getSetField(ds);
    }

    private static long bookType(FilterInfo filter) {
        long bookType = filter.getLong("booktype");
        // 0 means the org's default book. An org without one keeps 0.
        if (bookType == 0L) {
            AccountBookInfo book = AccSysUtil.getDefaultBookFromAccSys(filter.getLong("org"));
            bookType = book == null ? 0L : book.getBookTypeId();
        }
        return bookType;
    }

    private static Long[] unitIds(FilterInfo filter) {
        DynamicObjectCollection units = filter.getDynamicObjectCollection("measureunits");
        // A missing item means no unit filter, while an empty selection gives an empty array.
        if (units == null) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject unit : units) {
            ids.add(unit.getLong("id"));
        }
        return ids.toArray(new Long[0]);
    }

    private static DynamicObject assistType(String flexField) {
        return QueryServiceHelper.queryOne("bd_asstacttype", "name, valuetype, valuesource",
                new QFilter[] {new QFilter("flexfield", "=", flexField)});
    }

    /**
     * The entity of a dimension's values: the value source of base data, the assistant data of
     * assistant data, none (null) of text.
     */
    private static String valueEntity(DynamicObject type) {
        // String.valueOf turns a null valuetype into "null", so it falls to the default as text.
        switch (String.valueOf(type.getString("valuetype"))) {
            case "1":
                return type.getString("valuesource");
            case "2":
                return "bos_assistantdata_detail";
            default:
                return null;
        }
    }

    /**
     * The id (as text) of the org view whose tree a tree-shaped org dimension is shown in: the
     * first view of the org entity's structure table (bos_org_structure or
     * bos_adminorg_structure); null when the table holds no tree. The view type and the assist
     * property do not narrow the choice here.
     */
    public static String getOrgViewId(String viewType, String entityId, String assistProp) {
        // Sorted by view and limited to one row, so this is the lowest non-null view id. entityId
        // must have a "_structure" table.
        DynamicObjectCollection views = QueryServiceHelper.query(SubsiDiaryHelper.class.getName(),
                entityId + "_structure", "view", new QFilter[] {QFilter.isNotNull("view")}, "view", 1);
        return views.isEmpty() ? null : String.valueOf(views.get(0).getLong("view"));
    }
}
