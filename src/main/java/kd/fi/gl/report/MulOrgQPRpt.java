package kd.fi.gl.report;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.entity.report.FilterInfo;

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
}
