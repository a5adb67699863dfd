package kd.fi.gl.report;

/**
 * Currency mode of a report query: base currency only, one foreign currency, or all currencies.
 */
public enum CurType {
    BASE, FOREIGN, ALL
}
