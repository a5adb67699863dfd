// Stand-in for the finance base module's account version helper (kd.fi.bd.util), read from the stand-in database.
package kd.fi.bd.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AccountVersionUtil {

    /**
     * The ids of the versions of the accounts (master ids) that are in force at some time from the
     * start period's first day to the end period's last day and that the orgs may use; with
     * includeParent also the versions of their parent accounts, up to the top.
     */
    public static Set<Long> batchGetAvailableAccIds(Set<Long> accMasterIds, Set<Long> orgIds, long startPeriod,
                                                    long endPeriod, boolean includeParent) {
        DynamicObject start = BusinessDataServiceHelper.loadSingleFromCache(startPeriod, "bd_period");
        DynamicObject end = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
        Set<Long> ids = new HashSet<>();
        Set<Long> masterIds = new HashSet<>(accMasterIds);
        while (!masterIds.isEmpty()) {
            Set<Long> parents = new HashSet<>();
            QFilter[] filters = new QFilter[] {new QFilter("masterid", "in", masterIds),
                new QFilter("startdate", "<=", end.getDate("enddate")),
                new QFilter("enddate", ">=", start.getDate("begindate")),
                BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgIds.isEmpty() ? null : orgIds.iterator().next())};
            try (DataSet rows = QueryServiceHelper.queryDataSet(AccountVersionUtil.class.getName(), "bd_accountview",
                    "id, parent.masterid pmid", filters, null)) {
                for (Row row : rows) {
                    ids.add(row.getLong("id"));
                    Long parent = row.getLong("pmid");
                    if (includeParent && parent != null && parent != 0L) {
                        parents.add(parent);
                    }
                }
            }
            masterIds = parents;
        }
        return ids;
    }
}
