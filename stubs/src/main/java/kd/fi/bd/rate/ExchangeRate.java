// Stand-in for the finance base module's exchange rate (kd.fi.bd.rate): a rate and its quotation type.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public class ExchangeRate {

    private final RateType rateType;
    private final BigDecimal value;

    public ExchangeRate(RateType rateType, BigDecimal value) {
        this.rateType = rateType;
        this.value = value;
    }

    public RateType getRateType() {
        return rateType;
    }

    public BigDecimal getValue() {
        return value;
    }
}
