package kd.fi.gl.report;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Account and DataSet helpers shared by the GL reports.
 */
public final class ReportUtils {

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
        QFilter numberFilter = null;
        for (String number : numbers) {
            QFilter like = new QFilter("number", "like", number + "%");
            numberFilter = numberFilter == null ? like : numberFilter.or(like);
        }
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", accountTable),
            new QFilter("isleaf", "=", Boolean.TRUE), numberFilter, dateFilter,
            BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)};
        try (DataSet accounts = QueryServiceHelper.queryDataSet(ReportUtils.class.getName(), "bd_accountview",
                "masterid", filters, null)) {
            for (Row row : accounts) {
                masterIds.add(row.getLong("masterid"));
            }
        }
        return masterIds;
    }
    /**
     * The ids of the accounts of the account table that carry every one of the assist dimensions
     * (flex fields) among their assist items.
     */
    public static Set<Long> getAccIdsByFlexFields(long accountTable, Set<String> flexProps) {
        java.util.Map<Long, Set<String>> found = new java.util.HashMap<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(ReportUtils.class.getName(), "bd_accountview",
                "id, checkitementry.asstactitem.flexfield flex", new QFilter[] {
                    new QFilter("accounttable", "=", accountTable),
                    new QFilter("checkitementry.asstactitem.flexfield", "in", flexProps)}, null)) {
            for (Row row : rows) {
                found.computeIfAbsent(row.getLong("id"), id -> new HashSet<>()).add(row.getString("flex"));
            }
        }
        Set<Long> ids = new HashSet<>();
        found.forEach((id, flexes) -> {
            if (flexes.containsAll(flexProps)) {
                ids.add(id);
            }
        });
        return ids;
    }

    /**
     * The org's general-ledger parameter "show balances by the account's direction": when true, a
     * balance stays on its account's side (negative if need be) instead of the side of its sign.
     */
    public static Boolean getShowByActDCSysParam(Long orgId) {
        return Boolean.TRUE.equals(kd.fi.gl.util.GLUtil.getSystemParam("p_showbyactdc", orgId));
    }
}
