package kd.fi.gl.report.assistbalance;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bd.service.balance.account.AccountTreeModel;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.assistbalance.model.AccountVO;

/**
 * The accounts of one assist balance query by master id.
 */
public class AccountIndex {

    private final Map<Long, AccountVO> accounts = new HashMap<>();

    /**
     * Indexes the accounts of the query's account tree, named by their full name or name.
     */
    public AccountIndex(AccountTreeModel accTreeModel, boolean isFullName) {
        for (Object[] row : accTreeModel.getAccountTreeData()) {
            Long masterId = (Long) row[1];
            // The first row of a master id wins, and later rows of the same master id are ignored.
            // A direction of "-1" gives -1, and any other value, null included, gives 1.
            accounts.computeIfAbsent(masterId, id -> new AccountVO(id, (String) row[4],
                    (String) (isFullName ? row[6] : row[5]), (Integer) row[7], Boolean.TRUE.equals(row[8]),
                    "-1".equals(row[9]) ? -1 : 1));
        }
    }

    /**
     * The account of that master id.
     *
     * @throws KDBizException when the query has no such account
     */
    public AccountVO getAccountVO(long accountId) {
        AccountVO account = accounts.get(accountId);
        if (account == null) {
            throw new KDBizException(GLErrorCode.BIZ_ERR, "account " + accountId + " is not in the query");
        }
        return account;
    }

    /** Whether the query has an account of that master id. */
    public boolean contains(long accountId) {
        return accounts.containsKey(accountId);
    }
}
