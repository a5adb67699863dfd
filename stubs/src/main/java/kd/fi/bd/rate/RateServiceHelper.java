// Stand-in for the finance base module's exchange-rate service (kd.fi.bd.rate), reading the stand-in's bd_exrate table.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RateServiceHelper {

    private static final ExchangeRate DEFAULT_ONE = new ExchangeRate(RateType.DIRECT_RATE, BigDecimal.ONE);

    /**
     * The rate from one currency to another in the rate table, the latest one in effect at the
     * date (direct quotation); rate 1 between a currency and itself; null when there is none.
     */
    public static ExchangeRate getExchangeRate(Long fromCurrency, long toCurrency, long exrateTableId, Date date) {
        if (fromCurrency != null && fromCurrency == toCurrency) {
            return DEFAULT_ONE;
        }
        DynamicObjectCollection rates = QueryServiceHelper.query(RateServiceHelper.class.getName(), "bd_exrate",
                "excval", new QFilter[] {new QFilter("exratetable", "=", exrateTableId),
                    new QFilter("orgcur", "=", fromCurrency), new QFilter("cur", "=", toCurrency),
                    new QFilter("effectdate", "<=", date)}, "effectdate desc", 1);
        return rates.isEmpty() ? null : new ExchangeRate(RateType.DIRECT_RATE, rates.get(0).getBigDecimal("excval"));
    }

    /**
     * Rate 1, direct: the rate used when none is found.
     */
    public static ExchangeRate getDefaultOne() {
        return DEFAULT_ONE;
    }
}
