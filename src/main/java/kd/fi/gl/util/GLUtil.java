package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the general ledger shared by the reports.
 */
public final class GLUtil {

    /**
     * Period ids are year * YEAR_PERIOD_L + period number, so id / YEAR_PERIOD_L * YEAR_PERIOD_L
     * is the "period 0" of the id's year.
     */
    public static final long YEAR_PERIOD_L = 10000L;

    /**
     * Factor of the period-type part above the year part of a period id: id / TYPE_PERIOD_L *
     * TYPE_PERIOD_L is the first id of the id's period type.
     */
    public static final long TYPE_PERIOD_L = 100000000L;

    /**
     * End period of the balance rows still open (not yet closed by a later row).
     */
    public static final long MAX_PERIOD = 99999999L;

    /**
     * Parameter that makes the reports show account full names.
     */
    private static final String PARAM_ACCOUNT_FULLNAME = "p_accountfullname";

    private GLUtil() {
    }

    /**
     * The value of a general-ledger parameter of the org: Boolean for "true"/"false", else the
     * text; null when the org has not set it.
     */
    public static Object getSystemParam(String key, long orgId) {
        DynamicObject param = QueryServiceHelper.queryOne("gl_sysparam", "value",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("key", "=", key)});
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }

    /**
     * The account name field the org's parameter asks for: "fullname" or "name".
     */
    public static String getAcctNameBySysParam(long orgId) {
        return Boolean.TRUE.equals(getSystemParam(PARAM_ACCOUNT_FULLNAME, orgId)) ? "fullname" : "name";
    }

    /**
     * The ids of the periods from beginPeriod to endPeriod of beginPeriod's period type, in order.
     */
    public static List<Long> getPeriodIds(long beginPeriod, long endPeriod) {
        DynamicObject begin = BusinessDataServiceHelper.loadSingleFromCache(beginPeriod, "bd_period");
        List<Long> ids = new ArrayList<>();
        if (begin == null) {
            return ids;
        }
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id",
                new QFilter[] {new QFilter("periodtype", "=", begin.getLong("periodtype")),
                    new QFilter("id", ">=", beginPeriod), new QFilter("id", "<=", endPeriod)}, "id");
        for (DynamicObject period : periods) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }
}
