package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Helpers of the report queries.
 */
public final class RptUtil {

    private RptUtil() {
    }

    /**
     * a - b as a BigDecimal, a null or empty amount counting as zero. For example, 100 and null
     * give 100.
     */
    public static Object subtract(Object a, Object b) {
        return toDecimal(a).subtract(toDecimal(b));
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * The leaf accounts at or under the given account numbers (an account is under a number when
     * its number starts with it) in the account table that the org may use, as account id to
     * master id; every version of an account is in it. Empty when no number is given.
     *
     * @param extraFilter a further filter on bd_accountview, or null
     */
    public static Map<Long, Long> getAllLeafAccountByNums(Set<String> numbers, long accountTable, Long orgId,
                                                          QFilter extraFilter) {
        Map<Long, Long> accounts = new HashMap<>();
        if (numbers == null || numbers.isEmpty()) {
            return accounts;
        }
        QFilter numberFilter = null;
        for (String number : numbers) {
            QFilter like = new QFilter("number", "like", number + "%");
            numberFilter = numberFilter == null ? like : numberFilter.or(like);
        }
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", accountTable),
            new QFilter("isleaf", "=", Boolean.TRUE), numberFilter, extraFilter,
            BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId)};
        try (DataSet rows = QueryServiceHelper.queryDataSet(RptUtil.class.getName(), "bd_accountview",
                "id, masterid", filters, null)) {
            for (Row row : rows) {
                accounts.put(row.getLong("id"), row.getLong("masterid"));
            }
        }
        return accounts;
    }
}
