// Stand-in for the finance base module's account tree of a balance query (kd.fi.bd.service.balance.account).
package kd.fi.bd.service.balance.account;

import java.util.List;
import java.util.Set;

/**
 * The account versions a balance query may use, per org, with their parents, and the master ids
 * of the accounts the query asked for.
 */
public class AccountTreeModel {

    private final List<Object[]> accountTreeData;
    private final Set<Long> filterAccountIds;

    /**
     * @param accountTreeData  one row per org and account: {id, masterid, parent's masterid (0 for a
     *                         top account), org id, number, name, level, isleaf, dc, longnumber}
     * @param filterAccountIds the master ids of the accounts asked for
     */
    public AccountTreeModel(List<Object[]> accountTreeData, Set<Long> filterAccountIds) {
        this.accountTreeData = accountTreeData;
        this.filterAccountIds = filterAccountIds;
    }

    /** The rows described at the constructor: [1] the master id, [3] the org id. */
    public List<Object[]> getAccountTreeData() {
        return accountTreeData;
    }

    /** The master ids of the accounts asked for (without the parents added for the tree). */
    public Set<Long> getFilterAccountIds() {
        return filterAccountIds;
    }
}
