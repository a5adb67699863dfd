package kd.fi.gl.report;

import java.math.BigDecimal;

import kd.fi.bd.rate.RateType;

/**
 * The rate that turns base-currency amounts into report-currency amounts.
 */
public class RateVO {

    private final RateType rateType;
    private final BigDecimal rateValue;

    /**
     * The type decides how the value applies: with a value of 2, a base amount of 100 becomes 200
     * when direct and 50 when indirect.
     */
    public RateVO(RateType rateType, BigDecimal rateValue) {
        this.rateType = rateType;
        this.rateValue = rateValue;
    }

    /** Direct: amounts are multiplied by the rate; indirect: divided by it. */
    public RateType getRateType() {
        return rateType;
    }

    public BigDecimal getRateValue() {
        return rateValue;
    }
}
