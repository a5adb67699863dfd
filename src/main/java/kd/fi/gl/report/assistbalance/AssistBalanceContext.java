package kd.fi.gl.report.assistbalance;

import kd.fi.gl.report.CurType;
import kd.fi.gl.report.assistbalance.model.AccountVO;

/**
 * What one assist balance query shares among its parts, kept per thread: the accounts and
 * whether amounts are grouped per currency.
 */
public class AssistBalanceContext {

    /**
     * Each thread gets its own context on its first get. getAccountVOById works only after
     * setAccountIndex has run on the same thread.
     */
    private static final ThreadLocal<AssistBalanceContext> CONTEXT = ThreadLocal.withInitial(AssistBalanceContext::new);

    private AccountIndex accountIndex;
    private boolean isEnableCurrencyGroup;

    /** The context of the current thread's query. */
    public static AssistBalanceContext get() {
        return CONTEXT.get();
    }

    /** The account of that master id in the current query. */
    public static AccountVO getAccountVOById(long accountId) {
        return get().getAccountIndex().getAccountVO(accountId);
    }

    public AccountIndex getAccountIndex() {
        return accountIndex;
    }

    public void setAccountIndex(AccountIndex accountIndex) {
        this.accountIndex = accountIndex;
    }

    /**
     * Amounts are grouped per currency unless only base-currency amounts are shown.
     */
    public void setIsEnableCurrencyGroup(CurType curType) {
        // Any CurType other than BASE, null included, turns grouping on.
        this.isEnableCurrencyGroup = curType != CurType.BASE;
    }

    public boolean getIsEnableCurrencyGroup() {
        return isEnableCurrencyGroup;
    }
}
