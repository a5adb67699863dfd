// Stand-in for the finance base module's rate quotation type (kd.fi.bd.rate).
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Direct quotation: one unit of the source currency is worth rate units of the target; indirect:
 * one unit of the target is worth rate units of the source.
 */
public enum RateType {
    DIRECT_RATE, INDIRECT_RATE;

    /**
     * Converts amounts with a rate of a quotation type.
     */
    public interface RateCalculator {

        /**
         * The amount converted with the rate, rounded half up to the scale.
         */
        BigDecimal calLocAmount(BigDecimal rate, BigDecimal amount, int scale);
    }

    public RateCalculator getRateCalculator() {
        if (this == DIRECT_RATE) {
            return (rate, amount, scale) -> amount.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
        }
        return (rate, amount, scale) -> amount.divide(rate, scale, RoundingMode.HALF_UP);
    }
}
