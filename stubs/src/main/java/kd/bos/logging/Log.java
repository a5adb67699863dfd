// Stand-in for the platform's logger contract (kd.bos.logging).
package kd.bos.logging;

/**
 * A logger. In the forms with arguments each "{}" of the message is replaced by the next
 * argument; a Throwable left over as the last argument is logged with its stack trace.
 */
public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String format, Object... args);

    void error(String message, Throwable error);
}
