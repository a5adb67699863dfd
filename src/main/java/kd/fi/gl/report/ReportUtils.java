package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.fi.gl.util.GLUtil;

/**
 * Account and DataSet helpers shared by the GL reports.
 */
public final class ReportUtils {

    /** GL parameter: balances are shown on the account's own side (debit or credit). */
    private static final String PARAM_SHOW_BY_ACCOUNT_DC = "p_showbyaccountdc";

    private ReportUtils() {
    }

    /**
     * The master ids of the leaf accounts at or under the given account numbers (an account is
     * under a number when its number starts with it) in the account table, visible to the org and
     * passing the date filter. Empty when no number is given.
     */
    public static Set<Long> getAllLeafAcctMIDByNumber(Set<String> numbers, Long accountTable, Long orgId,
                                                      QFilter dateFilter) {
        Set<Long> masterIds = new HashSet<>();
        if (numbers == null || numbers.isEmpty()) {
            return masterIds;
        }
        // The numbers are ORed as prefix matches, so {"1001", "1002"} also finds 100101. A short
        // number such as "10" matches every number starting with it, such as "1001" and "105".
        QFilter numberFilter = null;
        for (String number : numbers) {
            QFilter like = new QFilter("number", "like", number + "%");
            numberFilter = numberFilter == null ? like : numberFilter.or(like);
        }
        // Only leaf accounts pass, so a parent number yields the master ids of its leaves, never
        // its own.
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", accountTable),
            new QFilter("isleaf", "=", Boolean.TRUE), numberFilter, dateFilter,
            BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)};
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet accounts = QueryServiceHelper.queryDataSet(ReportUtils.class.getName(), "bd_accountview",
                "masterid", filters, null)) {
            for (Row row : accounts) {
                masterIds.add(row.getLong("masterid"));
            }
        }
        return masterIds;
    }

    /**
     * Whether the org's GL parameter shows balances on the account's own side.
     */
    public static Boolean getShowByActDCSysParam(Long orgId) {
        // A null org is looked up as org 0. Anything other than Boolean.TRUE, null included, reads
        // as off.
        return Boolean.TRUE.equals(GLUtil.getSystemParam(PARAM_SHOW_BY_ACCOUNT_DC, orgId == null ? 0L : orgId));
    }

    /**
     * When the org's parameter says so, puts each balance pair of each row on the side of the
     * row's account: net = debit - credit goes to the debit side of a debit account, and -net to
     * the credit side of a credit account, the other side becoming zero. Changes the rows in place.
     */
    public static void showRowDataByActDC(ShowByAccountDCParam param, List<Object[]> rows,
                                          Map<String, Integer> fieldIndex) {
        // This returns before any query when the parameter is off or there are no rows, and the
        // rows stay unchanged.
        if (!getShowByActDCSysParam(param.getOrgId()) || rows.isEmpty()) {
            return;
        }
        // The account column comes as its index in text form. A null or non-numeric value throws
        // NumberFormatException.
        int accountIndex = Integer.parseInt(param.getAccountField());
        Set<Object> accountIds = new HashSet<>();
        rows.forEach(row -> accountIds.add(row[accountIndex]));
        Map<Object, String> directions = new HashMap<>();
        // Directions are keyed by the Long id. A row account value that is not a Long, or has no
        // account, finds no direction.
        for (DynamicObject account : QueryServiceHelper.query(ReportUtils.class.getName(), "bd_accountview", "id, dc",
                new QFilter[] {new QFilter("id", "in", accountIds)}, null)) {
            directions.put(account.getLong("id"), account.getString("dc"));
        }
        for (Object[] row : rows) {
            // Only dc "-1" means a credit account. Any other or missing direction counts as debit.
            boolean debitAccount = !"-1".equals(directions.get(row[accountIndex]));
            for (String[] pair : param.getBalFields()) {
                for (String type : param.getAmountTypes()) {
                    Integer debit = fieldIndex.get(pair[0] + type);
                    Integer credit = fieldIndex.get(pair[1] + type);
                    // A pair whose debit or credit field is missing for this kind is left as it
                    // is.
                    if (debit == null || credit == null) {
                        continue;
                    }
                    // With debit 100 and credit 30, a debit account shows debit 70 and credit 0. A
                    // credit account shows debit 0 and credit -70.
                    BigDecimal net = amount(row[debit]).subtract(amount(row[credit]));
                    row[debit] = debitAccount ? net : BigDecimal.ZERO;
                    row[credit] = debitAccount ? BigDecimal.ZERO : net.negate();
                }
            }
        }
    }

    private static BigDecimal amount(Object value) {
        // Null counts as zero. Other values are parsed from their text, so non-numeric text throws
        // NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }


    /**
     * The account versions of the account table valid on the date that the org may use: columns
     * masterid and account (the version id).
     */
    public static DataSet getAccountInfos(long orgId, long accountTable, Date date) {
        // A version is valid when startdate <= date <= enddate, with both ends inclusive.
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", accountTable),
            new QFilter("startdate", "<=", date), new QFilter("enddate", ">=", date),
            BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)};
        // The caller receives the open DataSet and must close it.
        return QueryServiceHelper.queryDataSet(ReportUtils.class.getName() + ".accountInfos", "bd_accountview",
                "masterid, id account", filters, null);
    }

    /**
     * The master ids of the rows of the entity with the given ids; empty when no id is given.
     */
    public static Set<Object> getAllMasterIdSet(String entity, Set<Object> pks) {
        Set<Object> masterIds = new HashSet<>();
        if (pks == null || pks.isEmpty()) {
            return masterIds;
        }
        // Ids that have no row are skipped. Ids sharing a master id give it once.
        try (DataSet rows = QueryServiceHelper.queryDataSet(ReportUtils.class.getName(), entity, "masterid",
                new QFilter[] {new QFilter("id", "in", pks)}, null)) {
            for (Row row : rows) {
                masterIds.add(row.getLong("masterid"));
            }
        }
        return masterIds;
    }

    /**
     * The field names of a DataSet, in a list the caller may change.
     */
    public static List<String> getDataSetCols(DataSet ds) {
        return GLUtil.getDataSetCols(ds);
    }

    /**
     * The field names of a DataSet, in a list the caller may change.
     */
    public static List<String> getSetField(DataSet ds) {
        return GLUtil.getDataSetCols(ds);
    }

    /**
     * The ids of the accounts of the table, visible to the orgs in the version valid at the end of
     * endPeriod, that carry every given assist dimension (flex field) among their assist items.
     */
    public static Set<Long> getAccIdsByFlexFields(List<Long> orgIds, long accountTable, Set<String> flexProps,
                                                  long endPeriod) {
        // When the period is not found, no date filter is added and every version of the account
        // is considered.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accounttable", "=", accountTable));
        // Each org adds its own visibility filter and all filters are ANDed, so an account must be
        // visible to every listed org.
        for (Long orgId : orgIds) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        }
        if (period != null) {
            // Both bounds use the period's end date, which selects the version valid on the last
            // day of endPeriod.
            filters.add(new QFilter("startdate", "<=", period.getDate("enddate")));
            filters.add(new QFilter("enddate", ">=", period.getDate("enddate")));
        }
        return accountsCarrying(filters, flexProps);
    }

    /**
     * The ids of the accounts of the table that carry every given assist dimension (flex field)
     * among their assist items, in any version.
     */
    public static Set<Long> getAccIdsByFlexFields(long accountTable, Set<String> flexProps) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accounttable", "=", accountTable));
        return accountsCarrying(filters, flexProps);
    }

    private static Set<Long> accountsCarrying(List<QFilter> filters, Set<String> flexProps) {
        Map<Long, Set<String>> items = new HashMap<>();
        // A null flexfield adds no dimension but still records the account. With an empty
        // flexProps, every account found is returned.
        try (DataSet accounts = QueryServiceHelper.queryDataSet(ReportUtils.class.getName(), "bd_accountview",
                "id, checkitementry.asstactitem.flexfield flexfield", filters.toArray(new QFilter[0]), null)) {
            for (Row row : accounts) {
                Set<String> flexes = items.computeIfAbsent(row.getLong("id"), id -> new HashSet<>());
                if (row.getString("flexfield") != null) {
                    flexes.add(row.getString("flexfield"));
                }
            }
        }
        Set<Long> ids = new HashSet<>();
        items.forEach((id, flexes) -> {
            // Every requested dimension must be present. Extra dimensions on an account do not
            // exclude it.
            if (flexes.containsAll(flexProps)) {
                ids.add(id);
            }
        });
        return ids;
    }
}
