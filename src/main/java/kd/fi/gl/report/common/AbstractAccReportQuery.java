/*
 * Loads the accounts of the report's account table and turns them into TreeNode maps keyed by id,
 * by master id and by number, with each node linked to its parent through the parent's number. The
 * constructor runs initAccount once. When specific accounts are selected, those accounts and every
 * account whose long number contains one of their numbers are loaded; otherwise every account
 * valid at the end period for the parent org is loaded. Except in the single-org case,
 * setSubAcctMap then builds a second tree of master-version accounts under the top-most selected
 * numbers, reusing nodes from the first maps as parents.
 */
package kd.fi.gl.report.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.QueryParamRpt;

public abstract class AbstractAccReportQuery implements IReportQuery {
    /**
     * Keyed by masterid; if two loaded rows share a master id, the one iterated last wins.
     */
    private Map<Object, TreeNode> accMasterIdMap;
    private Map<Object, TreeNode> accIdMap;
    protected QueryParamRpt qpRpt;
    /**
     * Filled only by setSubAcctMap, so it stays empty when that step is skipped; keys are ids
     * equal to their master id.
     */
    private Map<Object, TreeNode> allMasterIdMap = new HashMap<>(16);
    /**
     * Number-to-node map of the loaded accounts; setSubAcctMap prefers these nodes as parents so
     * both trees share them.
     */
    private Map<String, TreeNode> accNumIdMap;

    public AbstractAccReportQuery(QueryParamRpt qpRpt) {
        this.qpRpt = qpRpt;
        initAccount();
    }

    protected boolean isQueryAccount() {
        return true;
    }

    private void initAccount() {
        // The selected-account branch queries with no period or org filter; those filters are
        // applied only when the accounts under the selection are expanded.
        if (hasAccIdFilter()) {
            try (DataSet accDS = getAccountSet(getAccountFilter(null));){
                Set<String> selAcctSet = new HashSet<>(10);
                for (Row row : accDS.copy()) {
                    selAcctSet.add(row.getString("number"));
                }
                // 查询出所有的末级科目
                try (DataSet childrenDS = getAllLeafAcct(selAcctSet);) {
                    setAccountMap(childrenDS);
                }
            }
        } else {
            // Without a selection, only accounts whose validity range covers the end of the end
            // period and which are visible to the parent org are loaded.
            QFilter atFilter = getAcctFilter();
            try (DataSet accDS = getAccountSet(getAccountFilter(atFilter));) {
                setAccountMap(accDS);
            }
        }
        // 仅单主体时， 不再查询下级和补充上级科目数量和辅助
        if (qpRpt.getChildOrg().size() != 1 || qpRpt.getPorg() != qpRpt.getChildOrg().iterator().next()) {
            setSubAcctMap();
        }
    }

    /**
     * Collects every account in the table, valid at the end period for the parent org, whose
     * longnumber split on "_" has a segment equal to a given number. For example, with 1001
     * selected, longnumber 1001_01 matches on its first segment. The selected accounts themselves
     * also match, and non-leaf accounts are kept too. The id set removes repeats, and an empty
     * number set gives an empty id filter.
     */
    private DataSet getAllLeafAcct(Set<String> numbers){
        Set<Long> ids = new HashSet<>(100);
        QFilter atFilter = getAcctFilter();
        atFilter.and(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
        DataSet dataSet = getAccountSet(atFilter);
        for (Row row : dataSet) {
            String longnumber = row.getString("longnumber");
            String[] split = longnumber.split("_");
            for (String s : split) {
                if(numbers.contains(s)){
                    ids.add(row.getLong("id"));
                }
            }
        }
        QFilter filter1 = new QFilter("id", "in", ids);
        return getAccountSet(filter1);
    }

    /**
     * Builds allMasterIdMap from master-version accounts of the whole account table that sit under
     * the top-most numbers among the loaded accounts, then links each node to a parent by number.
     */
    private void setSubAcctMap() {
        // 1.查询出所选科目的编码，只保留最上层的编码
        Set<String> nums = new HashSet<String>(10);
        Set<Object> ids = accMasterIdMap.keySet();
        QFilter fmasterid = new QFilter("masterid", "in", ids);
        // The result is sorted by number, so a descendant's number follows its ancestor's; a
        // number is kept only if it does not start with the last kept one. For example, 1001,
        // 100101, 1002 keeps 1001 and 1002.
        try (DataSet ds = QueryServiceHelper.queryDataSet("allnumber", "bd_accountview", "number", new QFilter[]{fmasterid}, "number")) {
            // An empty string marks that no number has been kept yet.
            String lastNum = "";
            for (Row row : ds) {
                String number = row.getString("number");
                if (StringUtils.isEmpty(lastNum)) {
                    nums.add(number);
                    lastNum = number;
                    continue;
                }
                if (number.equalsIgnoreCase(lastNum) || number.startsWith(lastNum)) {
                    continue;
                }
                nums.add(number);
                lastNum = number;
            }
        }
        // 2.查询科目表下的科目
        Map<String, TreeNode> numTreeNode = new HashMap<>(100);
        QFilter facctable = new QFilter("accounttable", "=", qpRpt.getAccountTable());
        try (DataSet ds1 = getAccountSet(facctable)) {
            // 2.1 构造NODE(过滤masterid==id)
            for (Row row : ds1) {
                long id = row.getLong("id");
                long masterId = row.getLong("masterid");
                // Only rows whose id equals their masterid are used. A number under several kept
                // prefixes is simply put again under the same key.
                if (id == masterId) {
                    String number = row.getString("number");
                    for (String num : nums) {
                        if (number.startsWith(num)) {
                            TreeNode node = buildNode(row);
                            allMasterIdMap.put(id, node);
                            numTreeNode.put(number, node);
                        }
                    }
                }
            }
        }
        // Nodes with parent id 0 keep no parent. For the others, a node with that number from the
        // loaded maps takes priority, and a parent number found in neither map sets the parent to
        // null.
        for (Map.Entry<Object, TreeNode> entry : allMasterIdMap.entrySet()) {
            if (entry.getValue().getParentId() != 0) {
                TreeNode node = null;
                String pnum = (String)entry.getValue().getPropValue("pnum");
                if (accNumIdMap.get(pnum) != null) {
                    node = accNumIdMap.get(pnum);
                } else {
                    node = numTreeNode.get(pnum);
                }
                entry.getValue().setParent(node);
            }
        }
    }

    /**
     * Copies the fields the trees need into a TreeNode; pnum is stored so parents can later be
     * found by number rather than by id.
     */
    private TreeNode buildNode(Row row) {
        Long id = row.getLong("id");
        TreeNode node = new TreeNode(id);
        node.setMasterId(row.getLong("masterid"));
        node.setParentId(row.getLong("parent"));
        node.setPropValue("pnum", row.getString("pnum"));
        node.setPropValue("number", row.getString("number"));
        node.setPropValue("level", row.getInteger("level"));
        node.setPropValue("isleaf", row.getBoolean("isleaf"));
        node.setPropValue("dc", row.getString("dc"));
        node.setPropValue("isassist", row.getBoolean("isassist"));
        node.setPropValue("isqty", row.getBoolean("isqty"));
        return node;
    }

    /**
     * Replaces the id and master-id maps with the rows of accDS. Parents are resolved only within
     * the same rows, so an account whose parent was not loaded gets a null parent. Where numbers
     * repeat, the last one wins. isLeafHasAssist and isLeafHasQty copy each node's own isassist
     * and isqty flags.
     */
    private void setAccountMap(DataSet accDS) {
        accIdMap = new HashMap<>(10);
        accMasterIdMap = new HashMap<>(10);
        Map<String, TreeNode> numMap = new HashMap<>(10);
        for (Row row : accDS) {
            Long id = row.getLong("id");
            TreeNode node = buildNode(row);
            accIdMap.put(id, node);
        }
        Map<Object, Boolean> hasAssistMap = new HashMap<>(10);
        Map<Object, Boolean> hasQtyMap = new HashMap<>(10);
        for (TreeNode node : accIdMap.values()) {
            hasAssistMap.put(node.getId(), (Boolean)node.getPropValue("isassist"));
            hasQtyMap.put(node.getId(), (Boolean)node.getPropValue("isqty"));
            numMap.put((String)node.getPropValue("number"), node);
            accMasterIdMap.put(node.getMasterId(), node);
        }
        accNumIdMap = numMap;
        for (TreeNode node : accIdMap.values()) {
            TreeNode parentNode = numMap.get(node.getPropValue("pnum"));
            node.setParent(parentNode);
        }
        for (Map.Entry<Object, TreeNode> entry : accIdMap.entrySet()) {
            entry.getValue().setPropValue("isLeafHasAssist", hasAssistMap.get(entry.getKey()));
            entry.getValue().setPropValue("isLeafHasQty", hasQtyMap.get(entry.getKey()));
        }
    }

    private DataSet getAccountSet(QFilter filter) {
        // The selected columns are exactly those buildNode and getAllLeafAcct read; no order is
        // requested.
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".account", "bd_accountview", "id,masterid,parent.id parent,parent.number pnum,number,longnumber,level,isleaf,dc,isassist,isqty", filter.toArray(), null);
    }

    /**
     * With a selection present, the id filter takes its values from getAccountList, not from the
     * master id set that was tested; the extra filter is joined to the account-table filter.
     */
    private QFilter getAccountFilter(QFilter qFilter) {
        Set<Long> masterIdSet = qpRpt.getMasterIdSet();
        QFilter atFilter = new QFilter("accounttable", "=", qpRpt.getAccountTable());
        if(qFilter != null){
            atFilter.and(qFilter);
        }
        if (masterIdSet == null) {
            return atFilter;
        }
        return new QFilter("id", "in", qpRpt.getAccountList()).and(atFilter);
    }

    private boolean hasAccIdFilter() {
        return (qpRpt.getMasterIdSet() != null);
    }

    private DataSet getAllLeafAcctDataSet(DataSet selAllAcctDS,Set<Long> parentId) {
        QFilter qFilter = new QFilter("parent", "in", parentId);
        DataSet ds = getAccountSet(qFilter);
        try (DataSet copy = ds.copy()) {
            if (copy.hasNext()) {
                Set<Long> leafAccList = new HashSet<>(16);
                for (Row row : copy) {
                    Long id = row.getLong("id");
                    leafAccList.add(id);
                }
                selAllAcctDS = selAllAcctDS.union(ds);
                return getAllLeafAcctDataSet(selAllAcctDS,leafAccList);
            }
            QFilter atFilter = getAcctFilter();
            List<Long> ids = new ArrayList<>(16);
            for (Row row : selAllAcctDS) {
                ids.add(row.getLong("id"));
            }
            atFilter.and(new QFilter("id", "in", ids));
            return getAccountSet(atFilter);
        }
    }



    /**
     * Precondition: the end period must exist, since its enddate is read without a null check. An
     * account qualifies when startdate <= period end <= enddate and it passes the base-data filter
     * for the parent org.
     */
    private QFilter getAcctFilter() {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", qpRpt.getEndPeriod()).toArray());
        QFilter atFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
        atFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
        atFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", qpRpt.getPorg()));
        return atFilter;
    }

    @Override
    public Map<Object, TreeNode> getMasterIdMap() {
        return accMasterIdMap;
    }

    @Override
    public Map<Object, TreeNode> getAllMasterIdMap() {
        return allMasterIdMap;
    }

    @Override
    public Map<String, TreeNode> getAccNumIdMap() {
        return accNumIdMap;
    }

    @Override
    public Map<Object, TreeNode> getIdMap() {
        return accIdMap;
    }

    @Override
    public QueryParamRpt getQueryParam() {
        return qpRpt;
    }
}
