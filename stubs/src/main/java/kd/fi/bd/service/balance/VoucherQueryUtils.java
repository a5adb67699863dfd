// Stand-in for the finance base module's voucher query (kd.fi.bd.service.balance): gl_voucher with its entries.
package kd.fi.bd.service.balance;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Queries vouchers (gl_voucher) and their entries ("entries.account account", ...) as a DataSet,
 * one row per entry when an entry field is selected.
 */
public class VoucherQueryUtils {

    /**
     * @param top the most rows, or -1 for all
     */
    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBy, int top) {
        return new OrmQuery("gl_voucher").dataSet(selectFields, filters, orderBy, top);
    }
}
