package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The parsed filter of the multi-org balance reports (account balance, assist balance, auxiliary
 * sub-ledger, aging). Adds the keys showleafaccount, accountlevel, nodisplayforzero (no row
 * without amounts), balancezero (no row with a zero balance), showfullname and showbydc.
 */
public class MulOrgQPRpt extends QueryParamRpt {

    private static final long serialVersionUID = 1L;

    private final String reportEntity;
    private final Set<Long> filteredChildOrg;
    private final boolean showLeafAccount;
    private final int accountLevel;
    private final boolean noZeroAmount;
    private final boolean noZeroBalance;
    private final boolean showAccountFullName;
    private final boolean showDataByDC;
    private String defGrpField;
    private String sumField;
    private String defaultSumField;
    private String openType;
    private boolean allEmptyAssgrp;
    private List<Set<Object>> filterAssistValList;
    private Map<Long, Boolean> acctContainsgrpMap;
    private boolean onlyShowDetailData;
    private Set<Long> periods;

    public MulOrgQPRpt(FilterInfo filter, String reportEntity) {
        super(filter);
        this.reportEntity = reportEntity;
        this.filteredChildOrg = new HashSet<>(getAllEntityOrgs());
        this.showLeafAccount = filter.getBoolean("showleafaccount");
        String level = filter.getString("accountlevel");
        this.accountLevel = level == null || level.isEmpty() ? 0 : Integer.parseInt(level);
        this.noZeroAmount = filter.getBoolean("nodisplayforzero");
        this.noZeroBalance = filter.getBoolean("balancezero");
        this.showAccountFullName = filter.getBoolean("showfullname");
        this.showDataByDC = filter.getBoolean("showbydc");
    }

    /**
     * Groups the rows by the fields and sums each sum field.
     */
    public static DataSet gainSumSet(DataSet ds, String[] groupFields, String[] sumFields) {
        GroupbyDataSet group = ds.groupBy(groupFields);
        for (String field : sumFields) {
            group.sum(field);
        }
        return group.finish();
    }

    /** The report form this filter belongs to. */
    public String getReportEntity() {
        return reportEntity;
    }

    /** The queried accounting orgs; callers may add to it. */
    public Set<Long> getFilteredChildOrg() {
        return filteredChildOrg;
    }

    /** The report currency; null when none is chosen. */
    public Long getCurRpt() {
        return getCurRptId();
    }

    /** "1" for the rolled-up org tree, any other value for the flat one, null for no org tree. */
    public String getShowOrgTree() {
        return showOrgTree;
    }

    /** The deepest account level shown; 0 for all. */
    public int getAccountLevel() {
        return accountLevel;
    }

    public boolean isShowLeafAccount() {
        return showLeafAccount;
    }

    /** Whether rows without any amount are hidden. */
    public boolean isNoZeroAmount() {
        return noZeroAmount;
    }

    /** Whether rows whose closing balance is zero are hidden. */
    public boolean isNoZeroBalance() {
        return noZeroBalance;
    }

    /** Whether balances are shown on the account's own side (debit or credit). */
    public boolean isShowDataByDC() {
        return showDataByDC;
    }

    public boolean isShowAccountFullName() {
        return showAccountFullName;
    }

    public void setShowOrg(boolean showOrg) {
        this.showOrg = showOrg;
    }

    public String getDefGrpField() {
        return defGrpField;
    }

    public void setDefGrpField(String defGrpField) {
        this.defGrpField = defGrpField;
    }

    /** The sum fields, '#' standing for the amount kind (local, for, qty, rpt). */
    public String getSumField() {
        return sumField;
    }

    public void setSumField(String sumField) {
        this.sumField = sumField;
    }

    public void setDefaultSumField(String defaultSumField) {
        this.defaultSumField = defaultSumField;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public void setAllEmptyAssgrp(boolean allEmptyAssgrp) {
        this.allEmptyAssgrp = allEmptyAssgrp;
    }

    public void setFilterAssistValList(List<Set<Object>> filterAssistValList) {
        this.filterAssistValList = filterAssistValList;
    }

    public void setAcctContainsgrpMap(Map<Long, Boolean> acctContainsgrpMap) {
        this.acctContainsgrpMap = acctContainsgrpMap;
    }

    /** Whether only detail rows are returned (no total rows). */
    public boolean isOnlyShowDetailData() {
        return onlyShowDetailData;
    }

    public void setOnlyShowDetailData(boolean onlyShowDetailData) {
        this.onlyShowDetailData = onlyShowDetailData;
    }

    /** The periods to show rows for; null when rows are not split by period. */
    public Set<Long> getPeriods() {
        return periods;
    }

    public void setPeriods(Set<Long> periods) {
        this.periods = periods;
    }
    /**
     * The displayed rows of a balance DataSet grouped by the default group fields and the account
     * fields (account, number, name, level, parentid ... as the assist balance report selects them)
     * with the sum fields ({@link #getSumField()} and the default sum fields, '#' standing for for,
     * local, qty and rpt, as far as the DataSet has them): each row is added to its parent accounts
     * (read from bd_accountview), the accounts shown are those up to the account level (or the leaf
     * ones only), balances go to the side of their sign unless shown by direction, and rows come
     * ordered by the group fields and account number. With isAddTotal a total row (name "合计",
     * one per currency when the rows have currencyid) sums the top accounts shown. A column
     * "total" is 1 on total rows and 0 on the others.
     */
    public DataSet getResult(DataSet ds, boolean isAddTotal) {
        RowMeta meta = ds.getRowMeta();
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        Set<Integer> sums = new HashSet<>();
        for (String pattern : new String[] {sumField, defaultSumField}) {
            for (String field : pattern == null ? new String[0] : pattern.split(",")) {
                for (String kind : new String[] {"for", "local", "qty", "rpt"}) {
                    int index = names.indexOf(field.trim().replace("#", kind));
                    if (index >= 0) {
                        sums.add(index);
                    }
                }
            }
        }
        int account = names.indexOf("account");
        int level = names.indexOf("level");
        int parent = names.indexOf("parentid");
        int leaf = names.indexOf("isleaf");
        Map<List<Object>, Object[]> grouped = new LinkedHashMap<>();
        Map<Long, DynamicObject> parents = new HashMap<>();
        for (Row row : ds) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            while (values != null) {
                addTo(grouped, values, sums);
                Long parentId = parent < 0 ? null : (Long) values[parent];
                if (parentId == null || parentId == 0L) {
                    break;
                }
                DynamicObject up = parents.computeIfAbsent(parentId, id -> QueryServiceHelper
                        .queryOne("bd_accountview", "masterid, number, name, fullname, level, dc, "
                                + "parent, isqty, isassist", new QFilter("id", "=", id).toArray()));
                values = values.clone();
                values[account] = up.getLong("masterid");
                values[names.indexOf("number")] = up.getString("number");
                values[names.indexOf("name")] = up.getString(isShowAccountFullName() ? "fullname" : "name");
                values[level] = up.getInt("level");
                values[names.indexOf("dc")] = up.getString("dc");
                values[parent] = up.getLong("parent");
                values[leaf] = Boolean.FALSE;
            }
        }
        List<Object[]> rows = new ArrayList<>();
        Map<Object, Object[]> totals = new LinkedHashMap<>();
        int currency = names.indexOf("currencyid");
        for (Object[] values : grouped.values()) {
            boolean shown = showLeafAccount ? Boolean.TRUE.equals(values[leaf])
                    : ((Number) values[level]).intValue() <= accountLevel;
            if (!shown) {
                continue;
            }
            if (!showDataByDC) {
                for (String balance : new String[] {"yearbegin", "begin", "end"}) {
                    for (String kind : new String[] {"for", "local", "qty", "rpt"}) {
                        int debit = names.indexOf(balance + "debit" + kind);
                        int credit = names.indexOf(balance + "credit" + kind);
                        if (debit >= 0 && credit >= 0) {
                            BigDecimal net = amount(values[debit]).subtract(amount(values[credit]));
                            values[debit] = net.max(BigDecimal.ZERO);
                            values[credit] = net.negate().max(BigDecimal.ZERO);
                        }
                    }
                }
            }
            rows.add(values);
            if (isAddTotal && (showLeafAccount || ((Number) values[level]).intValue() == 1)) {
                Object key = currency < 0 ? "" : values[currency];
                Object[] total = totals.computeIfAbsent(key, k -> {
                    Object[] t = new Object[names.size()];
                    t[account] = 0L;
                    t[names.indexOf("number")] = "";
                    t[names.indexOf("name")] = ReportMulLang.getHeJi();
                    if (currency >= 0) {
                        t[currency] = values[currency];
                    }
                    return t;
                });
                for (int i : sums) {
                    total[i] = amount(total[i]).add(amount(values[i]));
                }
            }
        }
        List<String> order = new ArrayList<>();
        if (defGrpField != null && !defGrpField.isEmpty()) {
            order.addAll(Arrays.asList(defGrpField.split(",")));
        }
        order.add("number");
        order.add("currencyid");
        rows.sort((x, y) -> {
            for (String field : order) {
                int i = names.indexOf(field);
                if (i >= 0) {
                    int c = Comparator.nullsLast(Comparator.comparing(String::valueOf))
                            .compare(x[i], y[i]);
                    if (c != 0) {
                        return c;
                    }
                }
            }
            return 0;
        });
        DataType[] types = new DataType[names.size() + 1];
        for (int i = 0; i < names.size(); i++) {
            types[i] = meta.getFields()[i].getDataType();
        }
        types[names.size()] = DataType.IntegerType;
        names.add("total");
        DataSetBuilder builder = Algo.create(MulOrgQPRpt.class.getName())
                .createDataSetBuilder(RowMetaFactory.createRowMeta(names.toArray(new String[0]), types));
        for (Object[] values : rows) {
            builder.append(withTotalFlag(values, 0));
        }
        for (Object[] values : totals.values()) {
            builder.append(withTotalFlag(values, 1));
        }
        return builder.build();
    }

    private static void addTo(Map<List<Object>, Object[]> grouped, Object[] values, Set<Integer> sums) {
        List<Object> key = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            key.add(sums.contains(i) ? null : values[i]);
        }
        Object[] row = grouped.get(key);
        if (row == null) {
            grouped.put(key, values.clone());
        } else {
            for (int i : sums) {
                row[i] = amount(row[i]).add(amount(values[i]));
            }
        }
    }

    private static BigDecimal amount(Object value) {
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    private static Object[] withTotalFlag(Object[] values, int flag) {
        Object[] row = Arrays.copyOf(values, values.length + 1);
        row[values.length] = flag;
        return row;
    }
}
