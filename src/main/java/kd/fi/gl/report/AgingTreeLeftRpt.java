/*
 * Builds the account tree shown on the left of the aging schedule report. query loads account rows
 * through getAccountCollection and turns them into a flat tree under one root node through
 * createAccountTree. getAccountCollection narrows current-balance rows in gl_acccurrent by
 * organisation, book type, account table, currency, selected accounts, flexible check items and
 * end-initialised accounts. It then reads bd_accountview rows for the account master ids found in
 * those balances. getAllParentIds climbs the account hierarchy when non-leaf accounts are to be
 * shown.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

public class AgingTreeLeftRpt extends AbstractReportTreeDataPlugin {
    private static final String ACCOUNT = "account";

    public List<TreeNode> query(ReportQueryParam param, String selectedObj) throws Throwable {
        DynamicObjectCollection acctCol = getAccountCollection(param);
        return createAccountTree(acctCol);
    }

    /**
     * Returns account rows with id, name, number and account type fields, sorted by number; the
     * name column comes from the field chosen by the first organisation's system parameter.
     */
    public DynamicObjectCollection getAccountCollection(ReportQueryParam param) throws Exception {
        FilterInfo filter = param.getFilter();
        Long accountTableId = Long.valueOf(filter.getLong("accounttable"));
        String currencyId = filter.getString("currency");
        MulOrgQPRpt qParam = new MulOrgQPRpt(filter, "gl_rpt_agingschedule");
        QFilter balFilter = new QFilter("org", "in", qParam.getChildOrg());
        balFilter.and(new QFilter("booktype", "=", Long.valueOf(filter.getLong("booktype"))));
        balFilter.and(new QFilter("accounttable", "=", accountTableId));
        // The three special currency values add no currency condition; any other value must be a
        // numeric currency id, or Long.valueOf throws.
        if (!"allcurrency".equals(currencyId) && !"basecurrency".equals(currencyId) && !"reportcurrency".equals(currencyId)) {
            balFilter.and(new QFilter("currency", "=", Long.valueOf(currencyId)));
        }
        setAccountFilter(filter, balFilter);
        // Balances are limited to the accounts in the end-initialisation filter; its value is
        // reused as an id list here, and the filter itself loads candidate accounts below.
        QFilter initActFilter = ReciprocalUtils.queryEndInitActFilter(qParam.getChildOrg(), qParam.getBookType());
        balFilter.and(new QFilter(ACCOUNT, "in", initActFilter.getValue()));
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        List<String> flexFields = new ArrayList<>(items.size());
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            flexFields.add(propName);
        }
        List<Long> flexAcctIds = new ArrayList<>();
        if (!flexFields.isEmpty()) {
            // An account matches when any check item entry is enabled for checking and its assist
            // item's flex field is one of the filter's flex property names; the master id is kept
            // since the balance account column is compared with master ids.
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_accountview", new QFilter[]{initActFilter});
            for (DynamicObject acct : map.values()) {
                DynamicObjectCollection entrys = acct.getDynamicObjectCollection("checkitementry");
                boolean isMatch = false;
                Iterator it = entrys.iterator();
                while (it.hasNext()) {
                    DynamicObject entry = (DynamicObject) it.next();
                    boolean isAccCheck = entry.getBoolean("enaccheck");
                    if (isAccCheck) {
                        DynamicObject assist = entry.getDynamicObject("asstactitem");
                        if (assist != null) {
                            String flexField = assist.getString("flexfield");
                            if (flexFields.contains(flexField)) {
                                isMatch = true;
                                break;
                            }
                        } else {
                            continue;
                        }
                    }
                }
                if (isMatch) {
                    flexAcctIds.add(Long.valueOf(acct.getLong("masterid")));
                }
            }
        }
        // With flex filter items, only the matched accounts are queried; when none matches, the
        // tree has no accounts.
        if (!flexFields.isEmpty()) {
            balFilter.and(new QFilter(ACCOUNT, "in", flexAcctIds));
        }
        QFilter acctF = null;
        Set<Long> accMasterIdSet = new HashSet<>(64);
        // The account values of the filtered balance rows become the master id set that drives the
        // account query.
        DataSet accds = QueryServiceHelper.queryDataSet("AgingTreeLeftRpt.getAccountCollection", "gl_acccurrent", ACCOUNT, balFilter.toArray(), null);
        Throwable th = null;
        try {
            accMasterIdSet = getAccountMasterIdSet(filter, accds);
            acctF = new QFilter("masterid", "in", accMasterIdSet);
        } catch (Throwable queryError) {
            th = queryError;
            throw queryError;
        } finally {
            if (accds != null) {
                if (th != null) {
                    try {
                        accds.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                } else {
                    accds.close();
                }
            }
        }
        // A reference filter for the booked date is added only when one exists; accounts are then
        // limited to those visible to the filter's org and to the account table.
        Date bookedDate = filter.getDate("bookeddate");
        QFilter acctRefFilter = BalanceTransferUtils.getAccountRefFilter(bookedDate);
        if (acctRefFilter != null) {
            acctF.and(acctRefFilter);
        }
        acctF.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(filter.getLong("org"))));
        acctF = acctF.and(new QFilter("accounttable", "=", accountTableId));
        boolean showLeafAccount = filter.getBoolean("showleafaccount");
        // When not limited to leaf accounts, the base-data ids of the balance accounts are
        // collected so their ancestors can be added.
        if (!showLeafAccount) {
            Set<Long> acctIds = new HashSet<>(accMasterIdSet.size());
            DataSet dSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "id", new QFilter[]{new QFilter("masterid", "in", accMasterIdSet), BaseDataServiceHelper.getBaseDataFilter("bd_accountview", Long.valueOf(filter.getLong("org")))}, null);
            Throwable dSetError = null;
            try {
                Iterator it = dSet.iterator();
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    acctIds.add(row.getLong("id"));
                }
            } catch (Throwable queryError) {
                dSetError = queryError;
                throw queryError;
            } finally {
                if (dSet != null) {
                    if (dSetError != null) {
                        try {
                            dSet.close();
                        } catch (Throwable closeError) {
                            dSetError.addSuppressed(closeError);
                        }
                    } else {
                        dSet.close();
                    }
                }
            }
            Set<Long> parentIds = getAllParentIds(acctIds);
            // Ancestor ids are ORed in so parent accounts without balances still appear; a
            // positive account level then caps the level.
            acctF = acctF.or(new QFilter("id", "in", parentIds));
            int accountlevel = filter.getInt("accountlevel");
            if (accountlevel > 0) {
                acctF.and(new QFilter("level", "<=", Integer.valueOf(filter.getInt("accountlevel"))));
            }
        }
        String accountNameField = GLUtil.getAcctNameBySysParam(qParam.getOrgs().get(0));
        String selectFields = String.format("id,%s name,number,accounttype,accounttype.parent parent,accounttype.name typename,accounttype.level level", accountNameField);
        return QueryServiceHelper.query(getClass().getName() + ".getAccount", "bd_accountview", selectFields, acctF.toArray(), "number");
    }

    private void setAccountFilter(FilterInfo filter, QFilter balFilter) {
        DynamicObjectCollection accountColl = filter.getDynamicObjectCollection("account");
        Set<Object> accountPkSet = new HashSet<>();
        if (accountColl != null && !accountColl.isEmpty()) {
            Iterator it = accountColl.iterator();
            while (it.hasNext()) {
                DynamicObject account = (DynamicObject) it.next();
                accountPkSet.add(account.getPkValue());
            }
        }
        // Selected accounts are expanded to master ids, and only a non-empty set adds a condition,
        // so with no selection balances are not restricted by account.
        Set<Object> idSet = ReportUtils.getAllMasterIdSet("bd_accountview", accountPkSet);
        if (!idSet.isEmpty()) {
            balFilter.and(new QFilter(ACCOUNT, "in", idSet));
        }
    }

    /**
     * Drains the data set into a set, so an account appearing on several balance rows counts once.
     */
    private Set<Long> getAccountMasterIdSet(FilterInfo filter, DataSet accds) {
        Set<Long> accPkSet = new HashSet<>(64);
        while (accds.hasNext()) {
            Row row = accds.next();
            accPkSet.add(row.getLong(ACCOUNT));
        }
        return accPkSet;
    }

    /**
     * Recursively collects every ancestor id: each call queries the non-null parents of the given
     * ids and recurses on them until none remain. For account 3 with parent 2, whose parent 1 has
     * no parent, the result is {2, 1}.
     */
    private Set<Long> getAllParentIds(Set<Long> accountIdSet) {
        Set<Long> accPkSet = new HashSet<>();
        Set<Long> nextParentAacct = new HashSet<>();
        QFilter balFilter = new QFilter("id", "in", accountIdSet);
        balFilter.and(QFilter.isNotNull("parent"));
        DataSet accds = QueryServiceHelper.queryDataSet("subledger tree", "bd_accountview", "parent", balFilter.toArray(), null);
        Throwable th = null;
        try {
            for (Row row : accds) {
                Long parentId = row.getLong("parent");
                nextParentAacct.add(parentId);
            }
        } catch (Throwable queryError) {
            th = queryError;
            throw queryError;
        } finally {
            if (accds != null) {
                if (th != null) {
                    try {
                        accds.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                } else {
                    accds.close();
                }
            }
        }
        accPkSet.addAll(nextParentAacct);
        // walk up one level at a time until no further parents are found
        if (!nextParentAacct.isEmpty()) {
            accPkSet.addAll(getAllParentIds(nextParentAacct));
        }
        return accPkSet;
    }

    /**
     * Every account node hangs directly under root "0"; rows whose number was already seen are
     * skipped, and only the first added account node is opened. For numbers 1001, 1001, 1002 the
     * tree gets the root, 1001 opened and 1002 closed.
     */
    private List<TreeNode> createAccountTree(DynamicObjectCollection accounts) {
        List<TreeNode> treeList = new ArrayList<>();
        String rootNode = "0";
        TreeNode node = createTreeNode(null, rootNode, ResManager.loadKDString("科目", "AgingTreeLeftRpt_0", "fi-gl-report", new Object[0]), true);
        treeList.add(node);
        int i = 0;
        boolean isOpen = true;
        Set<String> numList = new HashSet<>();
        Iterator it = accounts.iterator();
        while (it.hasNext()) {
            DynamicObject acct = (DynamicObject) it.next();
            if (i != 0) {
                isOpen = false;
            }
            String number = acct.getString("number");
            if (!numList.contains(number)) {
                numList.add(number);
                String acctName = acct.getString("name");
                TreeNode acctNode = new TreeNode(rootNode, acct.getString("id"), number + " " + acctName);
                acctNode.setIsOpened(isOpen);
                treeList.add(acctNode);
                i = 1;
            }
        }
        return treeList;
    }

    /**
     * Reads one account type by id and returns the first row, so the id must exist in
     * bd_accounttype.
     */
    public DynamicObject getAccountTypeById(Long id) {
        QFilter fid = new QFilter("id", "=", id);
        DynamicObjectCollection col = QueryServiceHelper.query(getAlgoKey("getAccountTypeById"), "bd_accounttype", "id,name,level,parent", fid.toArray(), null);
        return col.get(0);
    }

    private TreeNode createTreeNode(String parentId, String id, String text, boolean isOpen) {
        TreeNode node = new TreeNode(parentId, id, text);
        node.setIsOpened(isOpen);
        return node;
    }

    /**
     * Builds a query key from the class name and method name, e.g.
     * kd.fi.gl.report.AgingTreeLeftRpt.getAccountTypeById.
     */
    private String getAlgoKey(String method) {
        return getClass().getName() + "." + method;
    }
}
