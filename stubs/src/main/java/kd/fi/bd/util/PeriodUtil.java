// Stand-in for the finance base module's period helpers (kd.fi.bd.util), computed from the stand-in database.
package kd.fi.bd.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

    /**
     * The end periods of the orgs' balance rows that compare with {@code periodId} as
     * {@code compareOp} says (e.g. ">": rows still open after that period).
     */
    public static Long[] getAvailableEndPeriodIds(String compareOp, long periodId, Long[] orgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(PeriodUtil.class.getName(), "gl_balance", "endperiod",
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("endperiod", compareOp, periodId)},
                "endperiod")) {
            for (Row row : rows) {
                ids.add(row.getLong("endperiod"));
            }
        }
        return ids.toArray(new Long[0]);
    }
    /**
     * The first period of periodId's year in its period type.
     */
    public static kd.bos.dataentity.entity.DynamicObject getCurYearMinPeriod(long periodId) {
        kd.bos.dataentity.entity.DynamicObject period = kd.bos.servicehelper.BusinessDataServiceHelper
                .loadSingleFromCache(periodId, "bd_period");
        Object first = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[] {
            new QFilter("periodtype", "=", period.getLong("periodtype")),
            new QFilter("periodyear", "=", period.getInt("periodyear"))}, "id", 1).get(0);
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(first, "bd_period");
    }
}
