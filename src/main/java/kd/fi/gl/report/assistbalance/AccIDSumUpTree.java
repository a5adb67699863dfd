/*
 * Rolls balance rows up an account tree. The constructor builds the tree from parent-child
 * relations and indexes each node by id and by depth. accept() files detail rows under a group key
 * at their account's node in one AccTreeData store that every method shares. sumUp or sumUpEnhance
 * then adds each row into every ancestor below the root for that group. Rows must be fed before a
 * group is summed, and results are read with collect or collectAll before the group is cleared.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.gl.report.assistbalance.model.AccTreeData;
import kd.fi.gl.report.assistbalance.model.AssistBalanceAmountRow;
import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.BalanceRow;
import kd.fi.gl.report.assistbalance.model.TreeGroupKey;

/**
 * 科目树
 * 科目id丢进来之后，首先查找科目所对应的树节点
 * 找到节点之后，进行一次汇总，
 * 汇总之后，将科目至最顶层科目，所有科目的累加值算上
 *
 * 按注册的关键字分组保存数据
 */
public class AccIDSumUpTree {

    /**
     * Counts how many trees have been constructed across all instances; nothing in this class
     * reads it.
     */
    public static int INIT_COUNT = 0;

    private final static Log LOG = LogFactory.getLog(AccIDSumUpTree.class);

    /**
     * Root built by quickBuildTree; it has no parent, sits at depth 0, and never gets a row, since
     * both sum methods stop below it.
     */
    private final BiTreeNode<Long, PlaceHolder> _rootNode;

    /**
     * Node lookup by account id, filled for every node, root included, during the constructor's
     * walk.
     */
    private final Map<Long, BiTreeNode<Long, PlaceHolder>> _nodeIndex;

    /**
     * Depth of each node, root 0; sumUpEnhance sorts its starting rows by it and getTreeDeepth
     * takes its maximum.
     */
    private final Map<Long, Integer> _nodeLevelIndex;

    /**
     * Per-group store holding at most one BalanceRow per node id, read and written by accept, both
     * sum methods, collect and the clear methods.
     */
    private final AccTreeData accTreeData;

    public AccIDSumUpTree(List<BiTreeNode.TreeNodeRelation<Long>> nodeRelations) {

        INIT_COUNT++;
        _rootNode = BiTreeNode.quickBuildTree(nodeRelations, PlaceHolder.class);
        _nodeIndex = new HashMap<>(8);
        _nodeLevelIndex = new HashMap<>(8);
        _nodeLevelIndex.put(_rootNode.getId(), 0);
        // Pre-order visits a parent before its children, so the parent's depth is already stored
        // when a child looks it up, e.g. root 0, a top account 1, its sub-account 2.
        _rootNode.preTravel(x -> {
            _nodeIndex.put(x.getId(), x);
            if (x != _rootNode) {
                long parentId = x.getParentId();
                _nodeLevelIndex.put(x.getId(), _nodeLevelIndex.get(parentId) + 1);
            }
        });
        accTreeData = new AccTreeData();

    }

    /**
     * 将参数数据累加到参数分组
     * 可以提前跟account做好join然后传进来
     *
     * @param groupKey   树聚合分组key
     * @param balanceRow 明细数据
     */
    public void accept(TreeGroupKey groupKey, BalanceRow balanceRow) {

        long accId = balanceRow.getBalanceKey().getAccountId();
        // A row whose account is not in the tree is rejected with an exception instead of being
        // dropped silently.
        if (null == _nodeIndex.get(accId)) {
            throw new KDBizException("failed to find accid ");
        }

        BiTreeNode<Long, PlaceHolder> targetNode = _nodeIndex.get(accId);
        accTreeData.feed(groupKey, targetNode.getId(), balanceRow);

    }

    /**
     * Follows parent links until the current node's parent has id -999L and returns that node's
     * id; the account must be in the tree.
     */
    public long getTopAccountId(long accountId) {
        BiTreeNode<Long, PlaceHolder> curAccNode = _nodeIndex.get(accountId);
        while (-999L != curAccNode.getParent().getId()) {
            curAccNode = curAccNode.getParent();
        }
        return curAccNode.getId();
    }

    /**
     * 要遍历每个树节点，开销较大
     * 可用 sumUpEnhance 来替代
     *
     * @param groupKey 树聚合的关键字
     */
    public void sumUp(TreeGroupKey groupKey) {

        // A group that never received a row is skipped.
        if (!accTreeData.contains(groupKey)) return;

        // Post-order visits children before their parent, so each child's row already holds its
        // subtree total when the parent adds it in.
        _rootNode.postTravel(visitedNode -> {

            //首先检查树节点是否是根节点
            if (null == visitedNode.getParent()) {
                return;
            }

            //检查当前树节点是否有子节点，有则去聚合
            if (!CollectionUtils.isEmpty(visitedNode.getChild())) {
                //检查子树节点所包含的数据
                List<BalanceRow> childData = accTreeData.batchGet(groupKey,
                        visitedNode.getChild().stream().map(x -> x.getId()).collect(Collectors.toList()));

                //子树节点有主表数据，才聚合
                if (!childData.isEmpty()) {
                    //检查当前树节点是否有主表数据
                    BalanceRow curData = accTreeData.get(groupKey, visitedNode.getId());
                    // A parent without its own row gets a new one keyed by its own account id,
                    // copying org, unit, currency and assist values from the first child row.
                    if (null == curData) {
                        BalanceRow newData = null;

                        if (childData.size() == 1) {
                            BalanceRow onlyChildData = childData.get(0);
                            AssistBalanceKey sampleBalanceKey = onlyChildData.getBalanceKey();
                            AssistBalanceKey newBalanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(sampleBalanceKey.getOrgId(),
                                    visitedNode.getId(),
                                    sampleBalanceKey.getMeasureUnitId(),
                                    sampleBalanceKey.getCurrencyId(),
                                    sampleBalanceKey.getAssistValues());

                            AssistBalanceAmountRow newAmountRow = null;
                            try {
                                // The amount is cloned so the parent's totals do not share a
                                // mutable object with the child's row.
                                newAmountRow = onlyChildData.getAmount().clone();
                            } catch (CloneNotSupportedException e) {
                                throw new KDBizException("not support clone");
                            }

                            newData = new BalanceRow(newBalanceKey, newAmountRow);
                        } else {
                            BalanceRow sampleRow = childData.get(0);
                            AssistBalanceKey newBalanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(sampleRow.getBalanceKey().getOrgId(),
                                    visitedNode.getId(),
                                    sampleRow.getBalanceKey().getMeasureUnitId(),
                                    sampleRow.getBalanceKey().getCurrencyId(),
                                    sampleRow.getBalanceKey().getAssistValues());

                            try {
                                newData = new BalanceRow(newBalanceKey, sampleRow.getAmount().clone());
                            } catch (CloneNotSupportedException e) {
                                throw new KDBizException("not support clone");
                            }
                            // Cloning a sample and zeroing it gives an empty amount of the right
                            // shape; merging every child then gives the sum, e.g. children 30 and
                            // 70 give 100.
                            newData.getAmount().resetToZero();

                            for (BalanceRow childRow : childData) {
                                newData.getAmount().merge(childRow.getAmount());
                            }

                        }

                        accTreeData.feed(groupKey, visitedNode.getId(), newData);
                    } else {
                        //当前树节点有主表数据，则累加
                        for (BalanceRow childRow : childData) {
                            // An existing parent row keeps its own amount and adds every child's
                            // on top.
                            curData.getAmount().merge(childRow.getAmount());
                        }
                    }
                }
            }

        });

    }

    /**
     * 强化版聚合
     * 从有数据的节点出发，逐级向上累加到各级父节点
     *
     * @param groupKey 树聚合的关键字
     */
    public void sumUpEnhance(TreeGroupKey groupKey) {
        // Only nodes that hold a row for this group when the call starts are used as starting
        // points.
        Map<Long, BalanceRow> nodeDataMap = accTreeData.listAvailableNodes(groupKey);
        if (!nodeDataMap.isEmpty()) {

            // Rows that feed() adds to parents during this loop are not visited here, because only
            // the rows listed at the start are walked. They are walked from the top level down, so
            // an account with a row of its own climbs before its children add into that row, and
            // partial totals are never summed a second time.
            for (Map.Entry<Long, BalanceRow> entry : nodeDataMap.entrySet().stream()
                    .sorted(Comparator.comparing(x -> _nodeLevelIndex.get(x.getKey()))).collect(Collectors.toList())) {
                long nodeId = entry.getKey();
                BalanceRow curBalance = entry.getValue();
                BiTreeNode<Long, PlaceHolder> curNode = _nodeIndex.get(nodeId);
                // Climbs to the top-level account, adding the starting row into each ancestor
                // once, e.g. 50 on a depth-3 account adds 50 to its depth-2 and depth-1 ancestors.
                while (curNode.getParent() != _rootNode) {
                    BalanceRow parentData = accTreeData.get(groupKey, curNode.getParentId());
                    if (null == parentData) {

                        AssistBalanceKey sampleBalanceKey = curBalance.getBalanceKey();
                        AssistBalanceKey newBalanceKey = AssistBalanceKey.retrievalFromCacheOrBuild(sampleBalanceKey.getOrgId(),
                                curNode.getParentId(),
                                sampleBalanceKey.getMeasureUnitId(),
                                sampleBalanceKey.getCurrencyId(),
                                sampleBalanceKey.getAssistValues());

                        AssistBalanceAmountRow newAmountRow = null;
                        try {
                            newAmountRow = curBalance.getAmount().clone();
                        } catch (CloneNotSupportedException e) {
                            throw new KDBizException("not support clone");
                        }

                        // The new parent row clones this row's amount, so it starts equal to the
                        // first contribution; feeding it lets the next get find it for later rows.
                        parentData = new BalanceRow(newBalanceKey, newAmountRow);

                        accTreeData.feed(groupKey, curNode.getParentId(), parentData);
                    } else {
                        parentData.merge(curBalance, false);
                    }
                    curNode = curNode.getParent();
                }
            }
        }

    }

    /**
     * 聚合所有已注册的分组信息
     */
    public void sumUpAll() {
        // Each group is summed on its own; calling this twice without clearing adds the same rows
        // into the parents a second time.
        for (TreeGroupKey groupKey : accTreeData.listKeys()) {
            sumUpEnhance(groupKey);
        }
    }

    /**
     * 将所有分组下的数据收集(如果不清理，可能会重复收集)
     *
     * @return 所有分组的数据
     */
    public List<BalanceRow> collectAll() {

        // Groups are concatenated in the order listKeys returns them.
        return accTreeData.listKeys()
                .stream()
                .flatMap(k -> accTreeData.collect(k).stream())
                .collect(Collectors.toList());
    }

    /**
     * 收集指定分组数据
     *
     * @param groupKey 分组key
     * @return 该分组的数据
     */
    public List<BalanceRow> collect(TreeGroupKey groupKey) {
        // The result is a new list, so adding to or removing from it leaves the store's collection
        // unchanged.
        return new ArrayList<>(accTreeData.collect(groupKey));
    }

    /**
     * 清空所有分组的数据
     */
    public void clearAllKeyData() {
        accTreeData.clearAllKeyData();
    }

    /**
     * 清空某一分组下的数据
     *
     * @param key 分组key
     */
    public void clearKeyData(TreeGroupKey key) {
        accTreeData.clearKeyData(key);
    }

    public int getTreeDeepth() {
        // Largest depth over all nodes with the root as 0, e.g. top accounts with one level of
        // sub-accounts give 2.
        return Collections.max(_nodeLevelIndex.values());
    }

}
