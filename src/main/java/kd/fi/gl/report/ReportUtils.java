package kd.fi.gl.report;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GLUtil;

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
     * The master ids of the rows of the entity with the given ids; empty when no id is given.
     */
    public static Set<Object> getAllMasterIdSet(String entity, Set<Object> pks) {
        Set<Object> masterIds = new HashSet<>();
        if (pks == null || pks.isEmpty()) {
            return masterIds;
        }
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
}
