package kd.fi.gl.report;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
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
     * The ids of the accounts of the account table whose assist items include any of the flex
     * fields, in the versions valid on the end date of endPeriod that the first org may use. The
     * set may be changed by the caller.
     */
    public static Set<Long> getAccIdsByFlexFields(List<Long> orgIds, long accountTable, Set<String> flexProps,
                                                  long endPeriod) {
        Set<Long> ids = new HashSet<>();
        if (flexProps == null || flexProps.isEmpty()) {
            return ids;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", "=", endPeriod).toArray());
        Date date = period.getDate("enddate");
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", accountTable),
            new QFilter("checkitementry.asstactitem.flexfield", "in", flexProps),
            new QFilter("startdate", "<=", date), new QFilter("enddate", ">=", date),
            BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgIds.get(0))};
        try (DataSet accounts = QueryServiceHelper.queryDataSet(ReportUtils.class.getName(), "bd_accountview", "id",
                filters, null)) {
            for (Row row : accounts) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The account versions of the account table valid on the date that the org may use: columns
     * masterid and account (the version id).
     */
    public static DataSet getAccountInfos(long orgId, long accountTable, Date date) {
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", accountTable),
            new QFilter("startdate", "<=", date), new QFilter("enddate", ">=", date),
            BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)};
        return QueryServiceHelper.queryDataSet(ReportUtils.class.getName() + ".accountInfos", "bd_accountview",
                "masterid, id account", filters, null);
    }
}
