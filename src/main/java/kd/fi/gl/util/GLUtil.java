package kd.fi.gl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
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
        // Expects at most one row per org and key. No row means the org never set the parameter.
        DynamicObject param = QueryServiceHelper.queryOne("gl_sysparam", "value",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("key", "=", key)});
        if (param == null) {
            return null;
        }
        String value = param.getString("value");
        // Only "true" or "false", in any letter case, become a Boolean. Any other stored text
        // comes back unchanged as a String.
        return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? Boolean.valueOf(value) : value;
    }

    /**
     * The account name field the org's parameter asks for: "fullname" or "name".
     */
    public static String getAcctNameBySysParam(long orgId) {
        // Comparing with Boolean.TRUE also covers a null or text result. Only a stored "true"
        // picks "fullname".
        return Boolean.TRUE.equals(getSystemParam(PARAM_ACCOUNT_FULLNAME, orgId)) ? "fullname" : "name";
    }

    /**
     * The ids of the periods from beginPeriod to endPeriod of beginPeriod's period type, in order.
     */
    public static List<Long> getPeriodIds(long beginPeriod, long endPeriod) {
        // The period type comes from the begin period. An unknown begin id therefore gives an
        // empty list, not an exception.
        DynamicObject begin = BusinessDataServiceHelper.loadSingleFromCache(beginPeriod, "bd_period");
        List<Long> ids = new ArrayList<>();
        if (begin == null) {
            return ids;
        }
        // Sorted by id, so the ids come out in ascending order. The periodtype filter drops ids of
        // other types that fall inside the range.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id",
                new QFilter[] {new QFilter("periodtype", "=", begin.getLong("periodtype")),
                    new QFilter("id", ">=", beginPeriod), new QFilter("id", "<=", endPeriod)}, "id");
        for (DynamicObject period : periods) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    /**
     * The period before periodId in its period type, or null for the first one.
     */
    public static DynamicObject getPreviousPeriod(long periodId) {
        // periodId must name an existing period, because its periodtype is read below.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        // Sorted by "id desc" and limited to one row, so this is the highest id below periodId
        // within the same type.
        DynamicObjectCollection before = QueryServiceHelper.query(GLUtil.class.getName(), "bd_period",
                "id, periodyear, periodnumber, begindate, enddate", new QFilter[] {
                    new QFilter("periodtype", "=", period.getLong("periodtype")), new QFilter("id", "<", periodId)},
                "id desc", 1);
        return before.isEmpty() ? null : BusinessDataServiceHelper.loadSingleFromCache(before.get(0).getLong("id"),
                "bd_period");
    }

    /**
     * The first period of periodId's year in its period type.
     */
    public static DynamicObject getCurYearMinPeriod(long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        // Sorted by id and limited to one row, so this is the lowest id of that year. The list is
        // never empty, because periodId's own period matches both filters.
        DynamicObjectCollection first = QueryServiceHelper.query(GLUtil.class.getName(), "bd_period", "id",
                new QFilter[] {new QFilter("periodtype", "=", period.getLong("periodtype")),
                    new QFilter("periodyear", "=", period.getInt("periodyear"))}, "id", 1);
        return BusinessDataServiceHelper.loadSingleFromCache(first.get(0).getLong("id"), "bd_period");
    }

    /**
     * The period of the type whose days hold the date, or null.
     */
    public static DynamicObject getPeriodByDate(Date date, Long periodType) {
        // Cuts the date back to midnight in the default time zone, so the match is by day.
        // Otherwise a time of day on a period's last day would fall after an enddate held at
        // midnight.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", new QFilter[] {
            new QFilter("periodtype", "=", periodType), new QFilter("begindate", "<=", day.getTime()),
            new QFilter("enddate", ">=", day.getTime())});
    }

    /**
     * The field names of a DataSet, in a list the caller may change.
     */
    public static List<String> getDataSetCols(DataSet ds) {
        // Copied into an ArrayList because Arrays.asList has a fixed size, and callers may add or
        // remove names.
        return new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
    }

    /**
     * A DataSet with no rows.
     */
    public static DataSet getEmptyDS(Class<?> owner) {
        // A single Long column "id", so callers still get a valid row meta to select or union
        // against.
        return Algo.create(owner.getName()).createDataSetBuilder(new RowMeta(new String[] {"id"},
                new DataType[] {DataType.LongType})).build();
    }

    /**
     * A cache of the entity's objects by id, loading the ones that pass the filters on first use.
     */
    public static LoadingCache<Long, DynamicObject> getDyoLoadingCache(String entity, String fields, long maxSize,
                                                                       QFilter[] filters) {
        // maximumSize bounds the entries; Guava evicts older ones past maxSize. An id that no
        // object passes makes the loader return null, which Guava's get reports as an exception
        // instead of caching.
        return CacheBuilder.newBuilder().maximumSize(maxSize).build(CacheLoader.from(id -> {
            // A new list on each load, so the caller's filters array is never changed by the added
            // id filter.
            List<QFilter> all = new ArrayList<>();
            if (filters != null) {
                Collections.addAll(all, filters);
            }
            all.add(new QFilter("id", "=", id));
            return BusinessDataServiceHelper.loadSingleFromCache(entity, fields, all.toArray(new QFilter[0]));
        }));
    }

    /**
     * Whether an amount is null or zero.
     */
    public static boolean isZero(BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero. BigDecimal.ZERO.equals(new
        // BigDecimal("0.00")) would be false.
        return value == null || value.signum() == 0;
    }

    /**
     * The exception's stack trace as text.
     */
    public static String printError(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /**
     * Base64 text of the filters, which deserializeQFilter turns back into the array.
     */
    public static String serializeQFilter(QFilter[] filters) {
        return SerializationUtils.serializeToBase64(filters);
    }

    /**
     * Reverses serializeQFilter. The text must come from it.
     */
    public static QFilter[] deserializeQFilter(String text) {
        return SerializationUtils.deSerializeFromBase64(text);
    }

    /**
     * An object as text that fromSerializedString turns back into it.
     */
    public static String toSerializedString(Object value) {
        return SerializationUtils.serializeToBase64(value);
    }

    /**
     * Reverses toSerializedString. The caller casts the result to the type it stored.
     */
    public static Object fromSerializedString(String text) {
        return SerializationUtils.deSerializeFromBase64(text);
    }
}
