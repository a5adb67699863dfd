// Stand-in for the finance base module's voucher query (kd.fi.bd.service.balance), over the stand-in ORM.
package kd.fi.bd.service.balance;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.QFilter;

public class VoucherQueryUtils {

    /**
     * The vouchers ({@code gl_voucher}, entries as {@code entries.*}) passing the filters: one row
     * per entry when the select list names entry fields.
     *
     * @param top the most rows, -1 for all
     */
    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBy, int top) {
        return new OrmQuery("gl_voucher").dataSet(selectFields, filters, orderBy, top);
    }
}
