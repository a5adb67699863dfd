package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.account.AccountTreeModel;

/**
 * The queries of the assist balance report: balances, balance changes not yet folded in, and
 * P&L carry-forward vouchers with the initial balances, each on an entity type carrying the
 * chosen assist dimensions (see {@code FlexUtils}).
 */
public final class BalancePureQueryService {

    /**
     * The amount columns of a balance change that queryBalanceLog negates for undoing operations;
     * other selected fields pass through as they are.
     */
    private static final String[] LOG_AMOUNTS = {"debitlocal", "creditlocal", "debitfor", "creditfor", "debitqty",
        "creditqty"};

    private BalancePureQueryService() {
    }

    /**
     * The filters of the balance rows that matter for the periods from startPeriod to endPeriod
     * (a row holds from its period up to its end period: rows starting after the end or ending by
     * the start add nothing) of the orgs, book type, account table, currencies and measure units
     * (empty = all) and accounts (ids of account versions; with onlyLeafAccount only the leaf
     * ones), and the account tree of the query: for each org the accounts in force at the end
     * period's last day, with all their parents.
     *
     * @param unused no rule of this report reads it
     */
    public static Tuple<List<QFilter>, AccountTreeModel> buildBalanceQFilters(Long[] orgIds, long bookType,
            long accountTable, long startPeriod, long endPeriod, boolean unused, Set<Long> currencyIds,
            Set<Long> measureUnitIds, Set<Long> accountIds, boolean onlyLeafAccount) {
        // The end period's last day picks which account version counts, for the tree and for the
        // leaf check alike.
        DynamicObject end = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
        // A version counts when its validity range covers the end date, whatever its state at the
        // start period.
        QFilter inForce = new QFilter("startdate", "<=", end.getDate("enddate"))
                .and(new QFilter("enddate", ">=", end.getDate("enddate")));
        // Balances are keyed by account master id, so the version ids asked for are turned into
        // master ids before any filter is built.
        Set<Long> filterMasterIds = new HashSet<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName(), "bd_accountview",
                "masterid, isleaf", new QFilter[] {new QFilter("id", "in", accountIds)}, null)) {
            for (Row row : rows) {
                // A null isleaf counts as not a leaf and drops the account when only leaves are
                // wanted.
                if (!onlyLeafAccount || Boolean.TRUE.equals(row.getBoolean("isleaf"))) {
                    filterMasterIds.add(row.getLong("masterid"));
                }
            }
        }
        List<Object[]> treeData = new ArrayList<>();
        for (Long orgId : orgIds) {
            Map<Long, Object[]> accounts = new HashMap<>();
            // Walks up the tree one level per round: each round loads the wanted accounts in force
            // for this org and queues parents not yet loaded; it stops when a round queues none.
            // Each org starts again from the chosen accounts because base-data visibility is per
            // org.
            Set<Long> wanted = filterMasterIds;
            while (!wanted.isEmpty()) {
                Set<Long> parents = new HashSet<>();
                try (DataSet rows = QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName(),
                        "bd_accountview", "id, masterid, parent.masterid pmid, number, name, fullname, level, isleaf, dc",
                        new QFilter[] {new QFilter("accounttable", "=", accountTable), new QFilter("masterid", "in", wanted),
                            inForce, BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)}, null)) {
                    for (Row row : rows) {
                        // A top-level account has no parent; 0 marks the root in the tree rows.
                        Long parent = row.getLong("pmid") == null ? 0L : row.getLong("pmid");
                        // Keyed by master id, so each account appears at most once per org even if
                        // it is reached again as someone's parent.
                        accounts.put(row.getLong("masterid"), new Object[] {row.getLong("id"), row.getLong("masterid"),
                            parent, orgId, row.getString("number"), row.getString("name"), row.getString("fullname"),
                            row.getInteger("level"), row.getBoolean("isleaf"), row.getString("dc")});
                        if (parent != 0L && !accounts.containsKey(parent)) {
                            parents.add(parent);
                        }
                    }
                }
                wanted = parents;
            }
            // Rows of all orgs go into one list; an account shared by two orgs gives two rows,
            // told apart by the org column.
            treeData.addAll(accounts.values());
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", bookType));
        filters.add(new QFilter("accounttable", "=", accountTable));
        // Only the chosen accounts, not the parents added to the tree, restrict the balance rows.
        filters.add(new QFilter("account", "in", filterMasterIds));
        // Overlap test: with start 5 and end 7, a row of period 3 to end period 6 is kept, while a
        // row ending at 5 or starting at 8 is dropped.
        filters.add(new QFilter("period", "<=", endPeriod));
        filters.add(new QFilter("endperiod", ">", startPeriod));
        addIn(filters, "currency", currencyIds);
        addIn(filters, "measureunit", measureUnitIds);
        return Tuple.create(filters, new AccountTreeModel(treeData, filterMasterIds));
    }

    /**
     * Null or empty means no restriction on the property, not "match nothing".
     */
    private static void addIn(List<QFilter> filters, String property, Set<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            filters.add(new QFilter(property, "in", ids));
        }
    }

    /** The balance rows (see {@link #buildBalanceQFilters}); top -1 for all. */
    public static DataSet queryBalanceByAssist(MainEntityType balanceEntity, String selectFields, QFilter[] filters,
                                               String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName() + ".balance", balanceEntity,
                selectFields, filters, orderBy, top);
    }

    /**
     * The filters of the balance changes not yet folded into the balances (calculated '0') up to
     * the end period.
     */
    public static List<QFilter> buildBalanceLogQFilters(long endPeriod) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("period", "<=", endPeriod));
        // The flag is compared as the text '0', not as a number.
        filters.add(new QFilter("calculated", "=", "0"));
        return filters;
    }

    /**
     * The balance changes; the debit and credit amounts of a change that undoes an earlier one
     * (operation other than submit or enable) come negated.
     */
    public static DataSet queryBalanceLog(MainEntityType balanceLogEntity, String selectFields, QFilter[] filters,
                                          String orderBy, int top) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String name = field.trim();
            // A selected "debitlocal" becomes "case when operation = 'submit' or operation =
            // 'enable' then debitlocal else 0 - debitlocal end debitlocal"; the alias keeps the
            // column name callers read. Only bare names match, so "debitlocal x" is passed through
            // un-negated.
            fields.add(Arrays.asList(LOG_AMOUNTS).contains(name) ? "case when operation = 'submit' or operation = 'enable' then "
                    + name + " else 0 - " + name + " end " + name : name);
        }
        return QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName() + ".balancelog", balanceLogEntity,
                String.join(",", fields), filters, orderBy, top);
    }

    /**
     * The filters of the P&L carry-forward vouchers (source type '1', submitted or audited) of the
     * orgs and book type from beginPeriod to endPeriod on the accounts (version ids), currencies
     * and measure units (empty = all).
     */
    public static List<QFilter> buildPLVoucherQfilters(Long[] orgIds, long bookType, long beginPeriod, long endPeriod,
                                                      Set<Long> currencyIds, Set<Long> measureUnitIds, Set<Long> accountIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", bookType));
        filters.add(new QFilter("period", ">=", beginPeriod));
        filters.add(new QFilter("period", "<=", endPeriod));
        filters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        filters.add(new QFilter("sourcetype", "=", "1"));
        // Unlike the balance filter, vouchers are matched on account version ids, not master ids.
        filters.add(new QFilter("entries.account", "in", accountIds));
        addIn(filters, "entries.currency", currencyIds);
        addIn(filters, "entries.measureunit", measureUnitIds);
        return filters;
    }

    /** The voucher entries (see {@link #buildPLVoucherQfilters}); top -1 for all. */
    public static DataSet queryVoucher(MainEntityType voucherEntity, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName() + ".voucher", voucherEntity,
                selectFields, filters, orderBy, top);
    }

    /**
     * The filters of the initial balances of the orgs and book type on the accounts (version ids),
     * currencies and measure units (empty = all).
     */
    public static List<QFilter> buildInitBalanceQfilters(Long[] orgIds, long bookType, Set<Long> currencyIds,
                                                        Set<Long> measureUnitIds, Set<Long> accountIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", bookType));
        filters.add(new QFilter("account", "in", accountIds));
        addIn(filters, "currency", currencyIds);
        addIn(filters, "measureunit", measureUnitIds);
        return filters;
    }

    /**
     * The P&L accounts' initial balances of books that start from beginPeriod to endPeriod, shaped
     * like the carry-forward voucher rows: the year's debit and credit entered at the book's start
     * (the movement before it) as vdebit/vcredit for, local and qty, grouped by the group fields
     * and the period; selectors are the group fields (with aliases), periodyear coming from the
     * period; vcount 0.
     */
    public static DataSet queryInitBalance(MainEntityType initBalanceEntity, List<Long> orgIds, long bookType,
                                           long beginPeriod, long endPeriod, List<QFilter> filters,
                                           List<String> groupFields, List<String> selectFields) {
        List<String> fields = new ArrayList<>();
        // periodyear is read through the period reference and keeps its own name as alias.
        for (String field : selectFields) {
            fields.add("periodyear".equals(field) ? "period.periodyear periodyear" : field);
        }
        // period is selected so it can be added to the group fields below.
        fields.add("period");
        String[] amounts = {"for", "local", "qty"};
        for (String suffix : amounts) {
            // Aliased to the carry-forward voucher column names so these rows line up with voucher
            // rows.
            fields.add("yeardebit" + suffix + " vdebit" + suffix);
            fields.add("yearcredit" + suffix + " vcredit" + suffix);
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("org", "in", orgIds));
        all.add(new QFilter("booktype", "=", bookType));
        all.add(new QFilter("period", ">=", beginPeriod));
        all.add(new QFilter("period", "<=", endPeriod));
        // Keeps only P&L accounts; pltype '0' rows are left out.
        all.add(new QFilter("account.pltype", "!=", "0"));
        DataSet rows = QueryServiceHelper.queryDataSet(BalancePureQueryService.class.getName() + ".initbalance",
                initBalanceEntity, String.join(",", fields), all.toArray(new QFilter[0]), null, -1);
        // Copied so the caller's group field list is not changed.
        List<String> groups = new ArrayList<>(groupFields);
        groups.add("period");
        GroupbyDataSet grouped = rows.groupBy(groups.toArray(new String[0]));
        for (String suffix : amounts) {
            grouped.sum("vdebit" + suffix);
            grouped.sum("vcredit" + suffix);
        }
        // vcount is the constant 0, so these rows count as no vouchers.
        return grouped.finish().addField("0", "vcount");
    }
}
