package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * Opening source used when P&amp;L carry-forward vouchers are left out: the initial balances
 * (gl_initbalance) of the P&amp;L accounts of a book started in the start period's year, at or
 * before the start period. Their begin balance is zero because the amounts of the months before
 * the book started were already carried forward; leaving the carry-forward out brings those
 * year-to-date amounts back into the balance. So a record adds yeardebit - yearcredit to the
 * opening balance and nothing to the opening debit and credit. It is selected as a balance record
 * (begin = end = yeardebit - yearcredit, period and year amounts zero, open end period) so that
 * {@link SubLedgerBalFunction} gives that opening row.
 */
public class SubLedgerInitBalSelector extends SubLedgerBalSelector {

    public SubLedgerInitBalSelector(SubLedgerReportQuery reportQuery) {
        super(reportQuery);
    }

    /**
     * The year's net change is both the opening and the closing amount; nothing else counts.
     */
    @Override
    protected List<String> amounts(String type) {
        List<String> items = new ArrayList<>(6);
        // Price has no year-to-date net, so "0.0" only keeps the column. For amounts, yeardebit
        // 300 and yearcredit 100 give begin = end = 200.
        String net = "price".equals(type) ? "0.0" : "yeardebit" + type + " - yearcredit" + type;
        items.add(net + " begin" + type);
        items.add(net + " end" + type);
        // Period and year amounts are zero, so the record adds nothing to the opening debit and
        // credit, only to the opening balance.
        for (String prefix : new String[] {"debit", "credit", "yeardebit", "yearcredit"}) {
            items.add("0.0 " + prefix + type);
        }
        return items;
    }

    /**
     * Initial balances stay open.
     */
    @Override
    protected String endPeriod() {
        // MAX_PERIOD as end period keeps the record in force for every period of the report.
        return GLUtil.MAX_PERIOD + " endperiod";
    }

    /**
     * Initial balances of P&amp;L accounts (pltype other than "0"), entered from the first period
     * of the start period's year up to the start period.
     */
    @Override
    protected void addPeriodFilters(List<QFilter> list) {
        list.add(new QFilter("account.pltype", "!=", "0"));
        // The lower bound is the first period of the start period's year, so initial balances of
        // earlier years are left out.
        list.add(new QFilter("period", ">=", GLUtil.getCurYearMinPeriod(qpRpt.getStartPeriod()).getPkValue()));
        list.add(new QFilter("period", "<=", qpRpt.getStartPeriod()));
    }

    @Override
    public DataSet getDataSet(QFilter[] filter) {
        // A null filter falls back to the selector's own qFilters.
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".initbalance", "gl_initbalance", selField,
                filter == null ? qFilters : filter, null);
    }
}
