package kd.fi.gl.report.cashflow;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.AbstractReportQuery;
import kd.fi.gl.report.common.OutPutIndex;

/**
 * The accounts of a cash-flow query: those of the book's account table valid at the end of the
 * query's last period (see {@link kd.fi.gl.report.common.AbstractAccReportQuery}), each node also
 * carrying what the cash-flow functions read: pltype (0 for balance-sheet accounts, else a P&L
 * account) and the cash, bank and cash-equivalent flags. Its own row layout (account, count,
 * beginlocal, endlocal, yearlocal) and schemas sum per account; the cash-flow functions write the
 * cash accounts' figures per kind of account instead, so the collector takes only the account maps
 * from here and sums those rows in a schema of its own.
 */
class CashFlowAccountQuery extends AbstractReportQuery {

    CashFlowAccountQuery(CashFlowQueryParam param) {
        super(param);
        // Only accounts already in the id map are read back, so the lookup below finds a node for
        // every row.
        Map<Object, TreeNode> idMap = getIdMap();
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview",
                "id, pltype, iscash, isbank, iscasheq", new QFilter("id", "in", idMap.keySet()).toArray(), null)) {
            for (Row row : ds) {
                TreeNode node = idMap.get(row.getLong("id"));
                String plType = row.getString("pltype");
                // A null or empty pltype counts as 0 (balance sheet); any other text must be an
                // integer, or parsing throws.
                node.setPropValue("pltype", plType == null || plType.isEmpty() ? 0 : Integer.parseInt(plType));
                // A null flag counts as false.
                node.setPropValue("iscash", Boolean.TRUE.equals(row.getBoolean("iscash")));
                node.setPropValue("isbank", Boolean.TRUE.equals(row.getBoolean("isbank")));
                node.setPropValue("iscasheq", Boolean.TRUE.equals(row.getBoolean("iscasheq")));
            }
        }
    }

    /**
     * None: the collector lays out the cash-flow rows itself.
     */
    @Override
    public OutPutIndex getOutPutIndex() {
        return null;
    }

    @Override
    protected String getAmountField() {
        return "begin#,end#,year#";
    }

    @Override
    protected String getCountField() {
        return "count";
    }

    @Override
    protected boolean isQueryCount() {
        return false;
    }
}
