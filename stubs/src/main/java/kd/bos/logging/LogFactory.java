// Stand-in for the platform's logger factory (kd.bos.logging): loggers over java.util.logging.
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    /**
     * A logger writing to the java.util.logging logger named after {@code type}.
     */
    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            write(Level.INFO, message, null);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void warn(String message) {
            write(Level.WARNING, message, null);
        }

        @Override
        public void error(String message) {
            write(Level.SEVERE, message, null);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void error(String message, Throwable error) {
            write(Level.SEVERE, message, error);
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Object[] values = args == null ? new Object[0] : args;
            StringBuilder message = new StringBuilder();
            int used = 0;
            int from = 0;
            String text = String.valueOf(format);
            while (used < values.length) {
                int at = text.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                message.append(text, from, at).append(toText(values[used++]));
                from = at + 2;
            }
            message.append(text.substring(from));
            Throwable error = null;
            if (used < values.length && values[values.length - 1] instanceof Throwable) {
                error = (Throwable) values[values.length - 1];
            }
            write(level, message.toString(), error);
        }

        /**
         * Logs with the logger's name as the source, not this wrapper.
         */
        private void write(Level level, String message, Throwable error) {
            logger.logp(level, logger.getName(), null, message, error);
        }

        private static String toText(Object value) {
            if (value instanceof Object[]) {
                return Arrays.deepToString((Object[]) value);
            }
            return String.valueOf(value);
        }
    }
}
