// Stand-in for the finance base module's step timers (kd.fi.bd.util): log lines with elapsed times.
package kd.fi.bd.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimerFactory {

    public static Timer getTimer(Class<?> owner) {
        return new Timer(LogFactory.getLog(owner));
    }

    /**
     * Logs each step with the milliseconds since the previous one.
     */
    public static class Timer {

        private final Log log;
        private long last = System.currentTimeMillis();

        Timer(Log log) {
            this.log = log;
        }

        public void time(String message) {
            long now = System.currentTimeMillis();
            log.info(message + ": " + (now - last) + " ms");
            last = now;
        }
    }
}
