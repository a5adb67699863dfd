package kd.fi.gl.report.common;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.QueryParamRpt;

/**
 * What a report query defines: the output row layout and its key positions, the summing schemas
 * and the maps of the queried accounts.
 */
public interface IReportQuery {

    RowMeta getRowMeta();

    /**
     * Where the key fields sit in the rows of getRowMeta.
     */
    OutPutIndex getOutPutIndex();

    /**
     * The fields the detail rows are grouped by; none by default.
     */
    default String[] getGroupByFields() {
        // A new empty array on each call.
        return new String[0];
    }

    /**
     * The summing schemas; none by default.
     */
    default SumSchema getSumSchema() {
        // Null when the report defines no summing levels.
        return null;
    }

    /** Queried accounts by master id. */
    Map<Object, TreeNode> getMasterIdMap();

    /** Every account of the selected accounts' subtrees by master id. */
    Map<Object, TreeNode> getAllMasterIdMap();

    /** Queried accounts by number. */
    Map<String, TreeNode> getAccNumIdMap();

    /** Queried accounts by id. */
    Map<Object, TreeNode> getIdMap();

    QueryParamRpt getQueryParam();
}
