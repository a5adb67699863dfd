package kd.fi.gl.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The parsed filter of the GL ledgers: org, book, account table, period range, currency mode and
 * display switches. Filter keys: org, booktype, accounttable, periodtype, startperiod, endperiod,
 * searchtype ("2" by date), datebegin, dateend, currency ("basecurrency", "allcurrency" or a
 * currency id), account (accounts), showqty, showsumqty, showprice, showrpt, currencyrpt,
 * showopaccount, showassist, showorg, showorgtree, showperiod, showcurrency, issubstractpl.
 */
public class QueryParamRpt implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Currency filter value: amounts in the book's base currency only. */
    private static final String BASE_CURRENCY = "basecurrency";

    /** Currency filter value: every currency. */
    private static final String ALL_CURRENCY = "allcurrency";

    private final long porg;
    private final List<Long> orgs;
    private final Set<Long> childOrg;
    private final Set<Long> allEntityOrgs;
    private final OrgType orgType;
    private final long bookType;
    private final long accountTable;
    private final long periodType;
    private long startPeriod;
    private long endPeriod;
    private final int searchType;
    private final Date startDate;
    private final Date endDate;
    private final String currency;
    private final long curLocal;
    private final boolean showQty;
    private final boolean showSumQty;
    private final boolean showPrice;
    private final boolean showRpt;
    private final Long curRpt;
    private final boolean showOpAccount;
    private boolean showAssist;
    protected boolean showOrg;
    protected final String showOrgTree;
    private final boolean showPeriod;
    private final boolean showCurrency;
    private final boolean substractPL;
    private boolean exportAll;
    private Set<Long> masterIdSet;
    private List<Long> accountList;
    private Set<Long> filterAccIds;

    /**
     * Reads the filter. The queried orgs are the filter's org and the orgs below it in the org
     * structure; the book (base currency) is the one of the filter's org, or, for an org with no
     * book of its own (a virtual org), of its first child that has one.
     */
    public QueryParamRpt(FilterInfo filter) {
        this.porg = filter.getLong("org");
        this.orgs = new ArrayList<>(Collections.singletonList(porg));
        this.bookType = filter.getLong("booktype");
        this.childOrg = new LinkedHashSet<>();
        collectOrgs(porg, childOrg);
        this.allEntityOrgs = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org",
                new QFilter[] {new QFilter("org", "in", childOrg), new QFilter("booktype", "=", bookType)})) {
            allEntityOrgs.add(book.getLong("org"));
        }
        this.orgType = allEntityOrgs.contains(porg) ? OrgType.ENTITY : OrgType.VIRTUAL_M;
        long bookOrg = allEntityOrgs.contains(porg) || allEntityOrgs.isEmpty() ? porg : allEntityOrgs.iterator().next();
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency,accounttable,periodtype",
                new QFilter[] {new QFilter("org", "=", bookOrg), new QFilter("booktype", "=", bookType)});
        this.curLocal = book == null ? 0L : book.getLong("basecurrency");
        long table = filter.getLong("accounttable");
        this.accountTable = table == 0L && book != null ? book.getLong("accounttable") : table;
        long type = filter.getLong("periodtype");
        this.periodType = type == 0L && book != null ? book.getLong("periodtype") : type;
        this.startPeriod = filter.getLong("startperiod");
        this.endPeriod = filter.getLong("endperiod");
        this.searchType = filter.getInt("searchtype");
        this.startDate = filter.getDate("datebegin");
        this.endDate = filter.getDate("dateend");
        String cur = filter.getString("currency");
        this.currency = cur == null ? BASE_CURRENCY : cur;
        this.showQty = filter.getBoolean("showqty");
        this.showSumQty = filter.getBoolean("showsumqty");
        this.showPrice = filter.getBoolean("showprice");
        this.showRpt = filter.getBoolean("showrpt");
        long rpt = filter.getLong("currencyrpt");
        this.curRpt = rpt == 0L ? null : rpt;
        this.showOpAccount = filter.getBoolean("showopaccount");
        this.showAssist = filter.getBoolean("showassist");
        this.showOrg = filter.getBoolean("showorg");
        this.showOrgTree = filter.getString("showorgtree");
        this.showPeriod = filter.getBoolean("showperiod");
        this.showCurrency = filter.getBoolean("showcurrency");
        this.substractPL = filter.getBoolean("issubstractpl");
        this.showDailySum = filter.getBoolean("showdailysum");
        DynamicObjectCollection accounts = filter.getDynamicObjectCollection("account");
        if (accounts != null && !accounts.isEmpty()) {
            this.accountList = new ArrayList<>();
            this.masterIdSet = new HashSet<>();
            for (DynamicObject account : accounts) {
                accountList.add(account.getLong("id"));
                masterIdSet.add(account.getLong("masterid"));
            }
        }
    }

    private static void collectOrgs(long org, Set<Long> result) {
        if (!result.add(org)) {
            return;
        }
        for (DynamicObject child : QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[] {new QFilter("parent", "=", org)})) {
            collectOrgs(child.getLong("org"), result);
        }
    }

    /** The org chosen in the filter. */
    public Long getPorg() {
        return porg;
    }

    /** The chosen orgs (the filter's org). */
    public List<Long> getOrgs() {
        return orgs;
    }

    /** The filter's org and every org below it. */
    public Set<Long> getChildOrg() {
        return childOrg;
    }

    /** The queried orgs that keep a book of the queried type. */
    public Set<Long> getAllEntityOrgs() {
        return allEntityOrgs;
    }

    public OrgType getOrgType() {
        return orgType;
    }

    public long getBookType() {
        return bookType;
    }

    public long getAccountTable() {
        return accountTable;
    }

    public long getPeriodType() {
        return periodType;
    }

    public long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long periodId) {
        this.startPeriod = periodId;
    }

    public long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Long periodId) {
        this.endPeriod = periodId;
    }

    /** 2 when the range is given by dates, else by periods. */
    public int getSearchType() {
        return searchType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * The chosen currency: the base currency in base-currency mode, 0 when all currencies are
     * chosen, else the chosen currency's id.
     */
    public Long getCurrency() {
        if (isSynCurrency()) {
            return curLocal;
        }
        return isAllCurrency() ? 0L : Long.valueOf(currency);
    }

    /** The book's base currency. */
    public long getCurLocal() {
        return curLocal;
    }

    public CurType getCurType() {
        return isSynCurrency() ? CurType.BASE : isAllCurrency() ? CurType.ALL : CurType.FOREIGN;
    }

    /** Whether amounts are shown in the base currency only. */
    public boolean isSynCurrency() {
        return BASE_CURRENCY.equals(currency);
    }

    public boolean isAllCurrency() {
        return ALL_CURRENCY.equals(currency);
    }

    /** Whether foreign (original) amounts are queried: any mode but base currency. */
    public boolean isQueryCurrency() {
        return !isSynCurrency();
    }

    public boolean isShowRpt() {
        return showRpt;
    }

    protected Long getCurRptId() {
        return curRpt;
    }

    public boolean isShowQty() {
        return showQty;
    }

    public boolean isShowSumQty() {
        return showSumQty;
    }

    public boolean isShowPrice() {
        return showPrice;
    }

    public boolean isShowAssist() {
        return showAssist;
    }

    public void setShowAssist(boolean showAssist) {
        this.showAssist = showAssist;
    }

    public boolean isShowOrg() {
        return showOrg;
    }

    /** Whether rows carry the org tree (roll-up or flat). */
    public boolean isShowOrgTree() {
        return showOrgTree != null;
    }

    public boolean isShowPeriod() {
        return showPeriod;
    }

    /** Whether subtotals per currency are shown. */
    public boolean isShowCurrency() {
        return showCurrency;
    }

    /** Whether the opposite accounts are shown. */
    public boolean isShowOpAccount() {
        return showOpAccount;
    }

    /** Whether P&L carry-forward vouchers are left out. */
    public boolean isSubstractPL() {
        return substractPL;
    }

    public boolean isExportAll() {
        return exportAll;
    }

    public void setExportAll(boolean exportAll) {
        this.exportAll = exportAll;
    }

    /** The master ids of the chosen accounts; null when no account is chosen. */
    public Set<Long> getMasterIdSet() {
        return masterIdSet;
    }

    public void setMasterIdSet(Set<Long> masterIdSet) {
        this.masterIdSet = masterIdSet;
    }

    /** The ids of the chosen accounts; null when no account is chosen. */
    public List<Long> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<Long> accountList) {
        this.accountList = accountList;
    }

    /** The accounts that carry the chosen assist dimensions. */
    public Set<Long> getFilterAccIds() {
        return filterAccIds;
    }

    public void setFilterAccIds(Set<Long> filterAccIds) {
        this.filterAccIds = filterAccIds;
    }

    /** Filter key showdailysum: the ledgers add a total row per booked day. */
    private final boolean showDailySum;

    /** Whether the sub-ledger shows a total row per booked day. */
    public boolean isShowDailySum() {
        return showDailySum;
    }
}
