// Part of the platform stand-in (kd.bos.db): Java functions for the expression functions H2 lacks.
package kd.bos.db;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.TimeZone;

/**
 * Registered in H2 by {@link DB} as KD_DATEDIF, KD_TO_DATE, KD_TO_CHAR and TO_DATE.
 */
public final class SqlFunctions {

    private SqlFunctions() {
    }

    /**
     * Whole days from {@code from} to {@code to} (negative when {@code to} is earlier).
     */
    public static Long datedif(Timestamp from, Timestamp to, String unit) {
        if (from == null || to == null) {
            return null;
        }
        return ChronoUnit.DAYS.between(from.toLocalDateTime().toLocalDate(), to.toLocalDateTime().toLocalDate());
    }

    /**
     * Parses text in the given pattern and time zone.
     */
    public static Timestamp toDate(String text, String pattern, String zone) throws ParseException {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (zone != null && !zone.isEmpty()) {
            format.setTimeZone(TimeZone.getTimeZone(zone));
        }
        return new Timestamp(format.parse(text).getTime());
    }

    public static Timestamp toDate(String text, String pattern) throws ParseException {
        return toDate(text, pattern, null);
    }

    /**
     * Parses yyyy-MM-dd text, as the raw SQL of the ledgers writes dates.
     */
    public static Timestamp toDate(String text) throws ParseException {
        return toDate(text, "yyyy-MM-dd", null);
    }

    public static String toChar(Timestamp date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(new Date(date.getTime()));
    }
}
