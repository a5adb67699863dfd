// Stand-in for the finance base module's application helper (kd.fi.bd.service.balance): system properties.
package kd.fi.bd.service.balance;

public class AppHelper {

    /**
     * The JVM system property of that key, or the default when it is not set.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
