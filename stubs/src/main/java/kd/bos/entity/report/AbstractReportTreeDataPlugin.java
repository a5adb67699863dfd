// Stand-in for the platform's tree-report data plug-in base (kd.bos.entity.report).
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Base of the plug-in that fills a report's left tree.
 */
public abstract class AbstractReportTreeDataPlugin {

    /**
     * The tree's nodes for {@code queryParam}; {@code selectedObj} is the id of the selected node,
     * or null.
     */
    public abstract List<TreeNode> query(ReportQueryParam queryParam, String selectedObj) throws Throwable;
}
