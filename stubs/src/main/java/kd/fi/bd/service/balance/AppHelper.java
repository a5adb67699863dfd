// Stand-in for the finance base module's application helper (kd.fi.bd.service.balance): system properties.
package kd.fi.bd.service.balance;

/**
 * Reads configuration properties of the running application.
 */
public class AppHelper {

    /**
     * The JVM system property {@code key}, or {@code defaultValue} when it is not set.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
