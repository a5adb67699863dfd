// Stand-in for the finance base module's quotation type of exchange rates (kd.fi.bd.rate).
package kd.fi.bd.rate;

/**
 * Direct quotation: amount times rate; indirect: amount divided by rate.
 */
public enum RateType {
    DIRECT_RATE, INDIRECT_RATE
}
