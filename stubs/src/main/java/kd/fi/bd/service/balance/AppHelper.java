// Stand-in for the finance base module's application settings (kd.fi.bd.service.balance): JVM system properties.
package kd.fi.bd.service.balance;

public class AppHelper {

    /**
     * The system property of that key (e.g. {@code -Dfi.gl.report.subsidiary.voucherlimit=1}), or
     * the default.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
