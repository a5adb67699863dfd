/*
 * Builds the account tree for the auxiliary subsidiary ledger report: it collects the accounts
 * that have data for the filtered org, book type, account table, currency and period or date
 * range, then groups them under their account-type hierarchy. query drives the flow.
 * getAccountCollection gathers account master ids from balances or vouchers, from balance logs
 * and, optionally, from opening balances. It then maps them to account ids valid at the report end
 * date, optionally adds parent accounts, and loads the display rows. createAccountTree turns those
 * rows, ordered by number, into TreeNode entries whose type nodes carry a "t" suffix to keep them
 * apart from account ids.
 */
package kd.fi.gl.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 
 * 辅助明细账-树表-拉树数据
 * 
 *
 */
public class SubLedgerTreeRpt extends AbstractReportTreeDataPlugin {

    /**
     * Pattern for the date literals spliced into the voucher SQL; the same instance is reused on
     * every call that builds that SQL.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The selectedObj argument is ignored; the tree depends only on the filter values.
     */
    @Override
    public List<TreeNode> query(ReportQueryParam param, String selectedObj) {
        DynamicObjectCollection acctCol = getAccountCollection(param);
        return createAccountTree(acctCol);
    }

    /**
     * Unions master ids from up to three sources, resolves them to account ids, and returns the
     * accounts ordered by number with the aliases the tree builder reads.
     */
    private DynamicObjectCollection getAccountCollection(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        Long accountTableId = filter.getLong("accounttable");
        Long org = filter.getLong("org");
        String currencyId = filter.getString("currency");
        boolean nodisplayforzero = filter.getBoolean("nodisplayforzero");
        boolean isSubPL = filter.getBoolean("issubstractpl");

        DataSet dt, balLog;
        DataSet initBal = null;
        QFilter qacct = getAccountFilter(filter);
        // With "issubstractpl" set, opening-balance rows of accounts whose pltype is not "0" are
        // added, so those accounts appear even without movement.
        if(isSubPL){
            List<QFilter> list = new ArrayList<>(4);
            list.add(new QFilter("org", "=", org));
            list.add(new QFilter("booktype", "=", filter.getLong("booktype")));
            list.add(new QFilter("accounttable", "=", accountTableId));
            if (qacct != null) {
                list.add(qacct);
            }
            list.add(new QFilter("account.pltype", "!=", "0"));
            // The values "allcurrency", "basecurrency" and "reportcurrency" mean no currency
            // restriction; any other value must parse as a long id or the call throws.
            if (!"allcurrency".equals(currencyId)
                    && !"basecurrency".equals(currencyId)
                    && !"reportcurrency".equals(currencyId)) {
                list.add(new QFilter("currency", "=", Long.valueOf(currencyId)));
            }
            initBal = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initbalance",
                    "account", list.toArray(new QFilter[0]), null);
        }
        // Zero-suppressed date-range search: only accounts with voucher entries on booked dates in
        // range qualify, checked by a raw SQL EXISTS query instead of the balance table.
        if (nodisplayforzero && "2".equals(filter.getString("searchtype"))) {
            DynamicObjectCollection accountColl = filter.getDynamicObjectCollection("account");
            Set<String> accountNumSet = new HashSet<>(32);
            if (accountColl != null && !accountColl.isEmpty()) {
                for (DynamicObject account : accountColl) {
                    accountNumSet.add(account.getString("number"));
                }
            }
            Set<Long> midSet = ReportUtils.getAllLeafAcctMIDByNumber(accountNumSet, accountTableId, org, getDateFilter(filter));
            // An empty id string is only used when midSet is non-empty, so no empty IN clause is
            // produced.
            String acctSqlStr = "";
            if (!midSet.isEmpty()) {
                acctSqlStr = getAcctIdsSqlStr(midSet);
            }
            long beginPeriod = filter.getLong("startperiod");

            long endPeriod = filter.getLong("endperiod");
            Date startDate = filter.getDate("datebegin");
            String startDateStr = format.format(startDate);
            Date endDate = filter.getDate("dateend");
            String endDateStr = format.format(endDate);
            // Selects master ids of accounts in the table that have at least one voucher entry
            // matching org, book type, period range, status, currency and booked date.
            StringBuilder sqlsb = new StringBuilder(
                    "select t3.fmasterid account from t_bd_account t3 where t3.faccounttableid=");
            sqlsb.append(accountTableId);
            if (!midSet.isEmpty()) {
                sqlsb.append(" and t3.fmasterid in (").append(acctSqlStr).append(")");
            }
            sqlsb.append(
                    " and EXISTS (select 1 from t_gl_voucherentry t1 left join t_gl_voucher t2 on t1.fid=t2.fid where t2.forgid=")
                    .append(org);
            sqlsb.append(" and t2.fbooktypeid=").append(filter.getLong("booktype"));
            // 先产生过滤条件
            sqlsb.append(" and t2.fperiodid>=").append(beginPeriod);
            sqlsb.append("  and t2.fperiodid<=").append(endPeriod);
            sqlsb.append(" and t2.fbillstatus<>'A'");

            if (!"allcurrency".equals(currencyId)
                    && !"basecurrency".equals(currencyId)
                    && !"reportcurrency".equals(currencyId)) {
                sqlsb.append(" and t1.fcurrencyid=").append(Long.parseLong(currencyId));
            }
            if (!midSet.isEmpty()) {
                sqlsb.append(" and t3.fmasterid in (").append(acctSqlStr).append(")");
            }
            // Booked dates are truncated to yyyy-MM-dd before comparing, so the whole end day is
            // included.
            sqlsb.append(
                    " and to_date(to_char(t2.fbookeddate,'yyyy-MM-dd'))>= to_date('")
                    .append(startDateStr).append("') and to_date(to_char(t2.fbookeddate,'yyyy-MM-dd'))<= to_date('")
                    .append(endDateStr).append("')  and t3.fid=t1.faccountid)");

            dt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sqlsb.toString());
        } else {
            // Otherwise accounts come from gl_balance rows, with the period condition chosen by
            // setPeriodFilter.
            QFilter balFilter = new QFilter("org", "=", org);
            balFilter.and(new QFilter("booktype", "=", filter.getLong("booktype")));
            balFilter.and(new QFilter("accounttable", "=", accountTableId));
            setPeriodFilter(filter, balFilter);

            if (!"allcurrency".equals(currencyId)
                    && !"basecurrency".equals(currencyId)
                    && !"reportcurrency".equals(currencyId)) {
                balFilter.and(new QFilter("currency", "=", Long.valueOf(currencyId)));
            }
            if (qacct != null) {
                balFilter.and(qacct);
            }
            dt = QueryServiceHelper.queryDataSet("subledger tree", "gl_balance", "account", balFilter.toArray(), null);
        }
        balLog = null;
        // Balance-log rows with calculated '0' are always added, limited to periods up to the end
        // period, so their accounts appear even when the first query misses them.
        QFilter balFilter = new QFilter("org", "=", org);
        balFilter.and(new QFilter("booktype", "=", filter.getLong("booktype")));
        balFilter.and(new QFilter("accounttable", "=", accountTableId));
        balFilter.and(new QFilter("calculated", "=", '0'));
        long endPeriod = filter.getLong("endperiod");
        balFilter.and(new QFilter("period", "<=", endPeriod));
        // Integer division then multiplication rounds endPeriod down to a multiple of
        // GLUtil.TYPE_PERIOD_L, giving the lower period bound.
        balFilter.and(new QFilter("period", ">=", endPeriod / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L));
        if (!"allcurrency".equals(currencyId)
                && !"basecurrency".equals(currencyId)
                && !"reportcurrency".equals(currencyId)) {
            balFilter.and(new QFilter("currency", "=", Long.valueOf(currencyId)));
        }
        if (qacct != null) {
            balFilter.and(qacct);
        }
        balLog = QueryServiceHelper.queryDataSet("subledger tree", "gl_balance_log", "account", balFilter.toArray(), null);
        DataSet accds;
        // Every source selects only the "account" field, so the data sets can be unioned directly.
        accds = initBal == null ? dt.union(balLog) : dt.union(balLog).union(initBal);
        QFilter acctF;
        // Both data sets are closed when the block ends; accIdSet has to be drained inside it by
        // getAccountIdSet.
        try (DataSet unionSet = accds; DataSet accIdSet = getAccountSetByMasterId(unionSet, filter)) {
            Set<Long> accountIdSet = getAccountIdSet(filter, accIdSet);
            acctF = new QFilter("id", "in", accountIdSet);
            boolean showLeafAccount = filter.getBoolean("showleafaccount");
            // The account-level cap only applies when parent accounts are shown, and a level of 0
            // or less means no cap.
            if (!showLeafAccount) {
                int accountlevel = filter.getInt("accountlevel");
                if (accountlevel > 0) {
                    acctF.and(new QFilter("level", "<=", filter.getInt("accountlevel")));
                }
            }
        }

        // The name column depends on a per-org system parameter, and the type fields feed
        // dealAcctTypeNode.
        String selectFields = String.format("id, %s name,number,accounttype,accounttype.parent parent,accounttype.name typename,accounttype.level level", 
        		GLUtil.getAcctNameBySysParam(org));
        return QueryServiceHelper.query(this.getClass().getName() + ".getAccount",
                "bd_accountview", selectFields, acctF.toArray(),
                "number");
    }

    /**
     * Drains accds completely to collect master ids, then returns the account ids for those
     * masters that fall inside the org's base-data scope and are valid at the report end date.
     */
    private DataSet getAccountSetByMasterId(DataSet accds, FilterInfo filter) {
        Set<Long> accPkSet = new HashSet<>(32);
        Row row;
        while (accds.hasNext()) {
            row = accds.next();
            accPkSet.add(row.getLong("account"));
        } // 所有master id
        QFilter faccPk = new QFilter("masterid", "in", accPkSet);
        QFilter fdate = getDateFilter(filter);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",
            filter.getLong("org"));
        QFilter idFilter = new QFilter("masterid", "in", accPkSet);
        // 所有master 对应的关在账号 id
        return  QueryServiceHelper.queryDataSet("subledger tree mid", "bd_accountview", "id account",
                new QFilter[] { baseDataFilter, idFilter, faccPk, fdate }, null);
    }

    /**
     * Adds the period condition for the gl_balance query, writing into balFilter in place.
     */
    private void setPeriodFilter(FilterInfo filter, QFilter balFilter) {
        // 按区间查询
        long beginPeriod = filter.getLong("startperiod");
        long endPeriod = filter.getLong("endperiod");
        // When zero rows are suppressed, only balance rows whose end period is one of the
        // available end periods after the start period, whose period lies in the range, and whose
        // count is above zero are kept.
        if (filter.getBoolean("nodisplayforzero")) {
            // 期间区间
            balFilter.and(new QFilter("endperiod", "in",
                    PeriodUtil.getAvailableEndPeriodIds(
                            ">", beginPeriod,
                            new Long[] { filter.getLong("org") })));
            List<Long> periodIds = GLUtil.getPeriodIds(beginPeriod, endPeriod);
            balFilter.and(new QFilter("period", "in", periodIds));
            balFilter.and(new QFilter("count", ">", 0));
        } else {
            // 固定查询未结转的余额表（end_period=max_period)
            balFilter.and(new QFilter("endperiod", "=", GLUtil.MAX_PERIOD));
        }
    }

    /**
     * Turns the selected account numbers into a master-id filter; it returns null when ReportUtils
     * yields no ids, and every caller then skips the account restriction.
     */
    private QFilter getAccountFilter(FilterInfo filter) {
        DynamicObjectCollection accountColl = filter
                .getDynamicObjectCollection("account");
        Set<String> accountNumSet = new HashSet<>(32);
        if (accountColl != null && !accountColl.isEmpty()) {
            for (DynamicObject account : accountColl) {
                accountNumSet.add(account.getString("number"));
            }
        }
        Long accountTableId = filter.getLong("accounttable");
        Long org = filter.getLong("org");
        Set<Long> midSet = ReportUtils.getAllLeafAcctMIDByNumber(accountNumSet,
                accountTableId, org, getDateFilter(filter));
        if (!midSet.isEmpty()) {
            return new QFilter("account", "in", midSet);
        }
        return null;
    }

    /**
     * Joins ids with commas for the SQL IN list, e.g. {11, 12} gives "11,12" in set iteration
     * order; an empty set gives "".
     */
    private String getAcctIdsSqlStr(Set<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Drains accds into a set of ids, optionally adds ancestors, then maps each distinct number to
     * the account id valid at the end date, so several versions of one account collapse to one id.
     */
    private Set<Long> getAccountIdSet(FilterInfo filter, DataSet accds) {
        Row row;
        Set<Long> accPkSet = new HashSet<>(64);
        while (accds.hasNext()) {
            row = accds.next();
            accPkSet.add(row.getLong("account"));
        }
        boolean showLeafAccount = filter.getBoolean("showleafaccount");
        // getAllParentIds adds ancestor ids directly into accPkSet; its return value is not needed
        // here.
        if (!showLeafAccount) {
            // 显示上级科目
            getAllParentIds(accPkSet);
        }
        Set<Long> result = new HashSet<>(accPkSet.size());
        Set<String> numSet = new HashSet<>(accPkSet.size());
        QFilter atF = new QFilter("accounttable", "=", filter.getLong("accounttable"));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", filter.getLong("org"));
        QFilter fdate = getDateFilter(filter);
        // The number-to-id map holds only accounts in scope and valid at the end date, and it is
        // what the lookup below resolves against.
        Map<String, Long> acct_num = new HashMap<>(100);
        try (DataSet dt = QueryServiceHelper.queryDataSet("subledger tree", "bd_accountview",
                "id,number", new QFilter[] { baseDataFilter, atF, fdate }, null)) {
            for (Row row1 : dt) {
                acct_num.put(row1.getString("number"), row1.getLong("id"));
            }
        }
        // This lookup has no date filter, so older versions are found by id and then mapped by
        // number to their current id.
        try (DataSet dt1 = QueryServiceHelper.queryDataSet("subledger tree", "bd_accountview",
                "id,number", new QFilter[] { new QFilter("id", "in", accPkSet), atF }, null)) {
            while (dt1.hasNext()) {
                row = dt1.next();
                String num = row.getString("number");
                // numSet.add returns false for a repeated number, so only the first row per number
                // adds an id.
                if (numSet.add(num)) {
                    result.add(acct_num.get(num));
                }
            }
        }
        return result;
    }

    /**
     * The reference date is "dateend" for searchtype "2", otherwise the end date of the end
     * period; the filter keeps rows whose startdate to enddate span contains it.
     */
    private QFilter getDateFilter(FilterInfo filter) {
        Date endDate = null;
        if ("2".equals(filter.getString("searchtype"))) {
            endDate = filter.getDate("dateend");
        } else {
            long endPeriod = filter.getLong("endperiod");
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(endPeriod), "bd_period");
            endDate = period.getDate("enddate");
        }
        QFilter fstartDate = new QFilter("startdate", "<=", endDate);
        QFilter fendDate = new QFilter("enddate", ">=", endDate);
        return fendDate.and(fstartDate);
    }

    /**
     * Recursively adds the master ids of parent accounts, level by level, into accountIdSet. For
     * leaf L under P under top T, the first call finds P, the next finds T, the third finds none
     * and stops, so P and T are added.
     */
    private Set<Long> getAllParentIds(Set<Long> accountIdSet) {
        Set<Long> accPkSet = new HashSet<>(8);
        QFilter balFilter = new QFilter("id", "in", accountIdSet);
        // and parent!=null and parent<>0
        balFilter.and(QFilter.isNotNull("parent").
                and(new QFilter("parent", "!=", 0)));
        try (DataSet accds = QueryServiceHelper.queryDataSet("subledger tree",
                "bd_accountview", "parent.masterid account", balFilter.toArray(),
                null)) {
            while (accds.hasNext()) {
                Row row = accds.next();
                if (row.getLong("account") != null) {
                    accPkSet.add(row.getLong("account"));
                }
            }
        }
        // The recursion ends when a level has no non-null, non-zero parent.
        if (!accPkSet.isEmpty()) {
            accountIdSet.addAll(getAllParentIds(accPkSet));
        }
        return accountIdSet;
    }


    /**
     * Root node "0" carries the localized label; only the first account's type chain is created
     * opened, and every later type node is closed.
     */
    private List<TreeNode> createAccountTree(DynamicObjectCollection accounts) {
        List<TreeNode> treeList = new ArrayList<>(16);
        String rootNode = "0";
        TreeNode node = createTreeNode(null, rootNode, ResManager.loadKDString("科目", "SubLedgerTreeRpt_0", "fi-gl-report", new Object[0]), true);
        treeList.add(node);
        Map<String, String> map = new HashMap<>();
        int i = 0;
        boolean isOpen = true;
        for (DynamicObject acct : accounts) {
            if (i != 0) {
                isOpen = false;
            }
            String number = acct.getString("number");
            String acctName = acct.getString("name");
            String parentNode = dealAcctTypeNode(map, acct, treeList, rootNode, isOpen);
            // Account nodes use the account id as node id and "number name" as text, under the
            // node of the account's type.
            TreeNode acctNode = new TreeNode(parentNode, acct.getString("id"),
                    number + ' ' + acctName);
            treeList.add(acctNode);
            i = 1;
        }
        return treeList;
    }

    /**
     * Returns the node id of the account's type, creating any missing type nodes up to level 1
     * under the root; map caches type name to node id, so types with the same name share one node.
     */
    private String dealAcctTypeNode(Map<String, String> map, DynamicObject acct,
                                    List<TreeNode> treeList, String rootNodeId, boolean isOpen) {
        String acctTypeName = acct.getString("typename");
        if (map.containsKey(acctTypeName)) {
            return map.get(acctTypeName);
        }

        int level = acct.getInt("level"); // bd_accounttype
        long typeParent = acct.getLong("parent");
        long typeId = acct.getLong("accounttype");
        // The "t" suffix keeps type node ids apart from account ids, which are plain numbers.
        String strTypeId = typeId + "t";
        String strParent = typeParent + "t";
        String nodeId = typeId + "t";
        // 逐级向上补齐科目类型节点
        while (level > 1) {
            // For a level-3 type this creates its node, loads the level-2 parent, creates that,
            // then loads the level-1 type; the loop ends and the code below attaches that one to
            // the root.
            if (!map.containsKey(acctTypeName)) {
                TreeNode node = createTreeNode(strParent, strTypeId, acctTypeName, isOpen);
                treeList.add(node);
                map.put(acctTypeName, strTypeId);
                // One query per missing ancestor; the loaded parent and type ids become the next
                // node's id and parent id.
                DynamicObject obj = getAccountTypeById(typeParent);
                typeParent = obj.getLong("parent");
                typeId = obj.getLong("id");
                acctTypeName = obj.getString("name");
                strTypeId = typeId + "t";
                strParent = typeParent + "t";
            }
            --level;
        }
        // The level-1 type, or a level-1 type reached directly, hangs under the root node.
        if (!map.containsKey(acctTypeName)) {
            TreeNode node = createTreeNode(rootNodeId, strTypeId, acctTypeName, isOpen);
            treeList.add(node);
            map.put(acctTypeName, strTypeId);
        }
        // nodeId was fixed before the walk, so the caller always gets the account's own type node,
        // not a higher one.
        return nodeId;
    }

    private DynamicObject getAccountTypeById(Long id) {
        QFilter fid = new QFilter("id", "=", id);
        DynamicObjectCollection col = QueryServiceHelper.query(SubLedgerTreeRpt.class.getName() + "getAccountTypeById", "bd_accounttype", "id,name,level,parent", fid.toArray(), null);
        // The type must exist; an empty result makes get(0) throw.
        return col.get(0);
    }

    /**
     * Wraps TreeNode construction so the opened flag is set in one place.
     */
    private TreeNode createTreeNode(String parentId, String id, String text, boolean isOpen) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setIsOpened(isOpen);
        return node;
    }

}
