/*
 * Collects balance rows by tree group key and node id, merging rows fed for the same node. It also
 * keeps an index from each aggregate key to the tree group keys that map to it. feed is the only
 * writer: the first time a group key appears it registers that key in the index, then it stores or
 * merges the row. The readers look up a group's node map and return null, false or an empty
 * collection when the group is absent. clearKeyData and clearAllKeyData drop node data only.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.exception.GLErrorCode;

/**
 * 辅助余额表账户树数据
 */
public class AccTreeData implements Serializable {


    private static final Log LOG=LogFactory.getLog(AccTreeData.class);

    /**
     * Maps group key to node id to row; a group's inner map exists only after feed has stored a
     * row under it.
     */
    private Map<TreeGroupKey, Map<Long, BalanceRow>> _data = new HashMap<>(8);

    /**
     * Maps each aggregate key, from BalanceAggregateKey.retrievalFromCacheOrBuild, to the group
     * keys seen for it; the values are sets, so a group key is listed once per aggregate key.
     */
    private final Map<BalanceAggregateKey, Set<TreeGroupKey>> aggregateKeyIndex = new HashMap<>(8);


    public void feed(TreeGroupKey key, Long nodeId, BalanceRow balanceRow) {
        if (null == key || null == nodeId || null == balanceRow) {
            LOG.error("parameter key or nodeId or balanceRow is null, key= {}, ndoeId: {}, balanceRow: {}", key, nodeId, balanceRow);
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }

        // The index is touched only when the group is new to _data, so repeated feeds for a known
        // group skip the aggregate-key lookup.
        if(!_data.containsKey(key)){
            BalanceAggregateKey aggregateKey = BalanceAggregateKey.retrievalFromCacheOrBuild(key);
            if(!aggregateKeyIndex.containsKey(aggregateKey)){
                aggregateKeyIndex.put(aggregateKey, new HashSet<>(2));
            }
            aggregateKeyIndex.get(aggregateKey).add(key);
        }

        Map<Long, BalanceRow> treeGroupData = _data.computeIfAbsent(key, x -> new HashMap<>(2));
        // The first row for a node is stored as given, and later rows for that node are passed to
        // merge on that same object. For example, feeding r1 then r2 for node 5 leaves r1 in the
        // map with r2 merged into it.
        if (!treeGroupData.containsKey(nodeId)) {
            // 初次存入
            treeGroupData.put(nodeId, balanceRow);
        } else {
            // 和已经存入的数据合计
            treeGroupData.get(nodeId).merge(balanceRow, false);
        }
    }

    /**
     * 返回当前已保存的树分组key
     *
     * @return
     */
    public Collection<TreeGroupKey> listKeys() {
        // Returns the map's live key set, so it reflects later feeds and clears.
        return _data.keySet();
    }

    public BalanceRow get(TreeGroupKey key, Long nodeId) {
        if (null == key || null == nodeId) {
            LOG.error("parameter key or nodeId is null");
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        Map<Long, BalanceRow> treeGroupData = _data.get(key);
        if (null == treeGroupData) {
            return null;
        }

        return treeGroupData.get(nodeId);
    }

    public boolean contains(TreeGroupKey key) {
        return _data.containsKey(key);
    }

    public boolean isNotNull(TreeGroupKey key, Long nodeId) {
        if (null == key || null == nodeId) {
            LOG.error("parameter key or nodeId is null");
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }

        Map<Long, BalanceRow> treeGroupData = _data.get(key);
        if (null == treeGroupData) {
            return false;
        }

        BalanceRow balance = treeGroupData.get(nodeId);
        return null != balance;
    }

    public List<BalanceRow> batchGet(TreeGroupKey key, List<Long> nodeIds) {
        if (null == nodeIds || nodeIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        Map<Long, BalanceRow> treeGroupData = _data.get(key);
        if (null == treeGroupData) {
            return Collections.EMPTY_LIST;
        }
        // Ids with no row are dropped, and the rest keep the order of nodeIds.
        return nodeIds.stream().map(x -> treeGroupData.get(x)).filter(x -> null != x).collect(Collectors.toList());
    }

    /**
     * 列举某个树分组下的所有可用节点
     *
     * @param groupKey
     * @return
     */
    public Map<Long, BalanceRow> listAvailableNodes(TreeGroupKey groupKey) {
        if (!_data.containsKey(groupKey)) {
            return Collections.EMPTY_MAP;
        }
        // Returns a new map, so callers may change it without touching this data, but the rows in
        // it are the stored objects.
        return new HashMap<>(_data.get(groupKey));
    }

    /**
     * Returns the index itself, not a copy.
     */
    public Map<BalanceAggregateKey, Set<TreeGroupKey>> getAggregateKeyIndex() {
        return aggregateKeyIndex;
    }


    /**
     * 集合所有的余额
     *
     * @param key
     * @return
     */
    public Collection<BalanceRow> collect(TreeGroupKey key) {
        if (!_data.containsKey(key)) {
            return Collections.EMPTY_LIST;
        }
        // Unlike listAvailableNodes, this returns the live values view of the stored map.
        return _data.get(key).values();
    }

    /**
     * 清理组键对应的数据
     *
     * @param key
     */
    public void clearKeyData(TreeGroupKey key) {
        // Only node data is dropped; the key stays in aggregateKeyIndex. Feeding the key again
        // adds it to the same set, where it still appears once.
        _data.remove(key);
    }

    /**
     * 清理任何key的数据
     */
    public void clearAllKeyData() {
        _data.clear();
    }

}
