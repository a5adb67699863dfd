package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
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
     * The field names of a DataSet, in a list the caller may change.
     */
    public static List<String> getSetField(DataSet ds) {
        return new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
    }

    public static List<String> getDataSetCols(DataSet ds) {
        return getSetField(ds);
    }

    /**
     * The ids of the accounts of the table, visible to the orgs in the version valid at the end of
     * endPeriod, that carry every given assist dimension (flex field) among their assist items.
     */
    public static Set<Long> getAccIdsByFlexFields(List<Long> orgIds, long accountTable, Set<String> flexProps,
                                                  long endPeriod) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accounttable", "=", accountTable));
        for (Long orgId : orgIds) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        }
        if (period != null) {
            filters.add(new QFilter("startdate", "<=", period.getDate("enddate")));
            filters.add(new QFilter("enddate", ">=", period.getDate("enddate")));
        }
        Map<Long, Set<String>> items = new HashMap<>();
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
            if (flexes.containsAll(flexProps)) {
                ids.add(id);
            }
        });
        return ids;
    }
}
