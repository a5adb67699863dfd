package kd.fi.gl.accountref.utils;

import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * Helpers of account versions whose balances are transferred to a later version.
 */
public final class BalanceTransferUtils {

    private BalanceTransferUtils() {
    }

    /**
     * The filter on bd_accountview that keeps the account versions in force on the date (start
     * date on or before it, end date after it), so that a version replaced earlier, whose
     * balances went over to its successor, is left out; null when no date is given.
     */
    public static QFilter getAccountRefFilter(Date date) {
        if (date == null) {
            return null;
        }
        // The start date is inclusive and the end date exclusive. A version ending on the date is
        // left out, and its successor starting that day is kept.
        return new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">", date));
    }
}
