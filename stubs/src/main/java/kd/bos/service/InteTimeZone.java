// Stand-in for the platform's system time zone (kd.bos.service): the JVM's default zone.
package kd.bos.service;

import java.util.TimeZone;

public class InteTimeZone {

    private final TimeZone timeZone;

    private InteTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * The system's time zone: the JVM's default zone.
     */
    public static InteTimeZone getSysTimeZone() {
        return new InteTimeZone(TimeZone.getDefault());
    }

    /**
     * The zone's id, e.g. "Asia/Shanghai".
     */
    public String getTimeArea() {
        return timeZone.getID();
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
