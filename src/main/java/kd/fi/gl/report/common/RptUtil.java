package kd.fi.gl.report.common;

/**
 * Helpers of the report queries.
 */
public final class RptUtil {

    private RptUtil() {
    }
}
