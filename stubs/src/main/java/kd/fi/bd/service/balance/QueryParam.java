// Stand-in for the finance base module's balance query options (kd.fi.bd.service.balance): a plain bean.
package kd.fi.bd.service.balance;

import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * What {@link BalanceQueryExecutor#getBalance} limits the balances to, besides org, book, account
 * table and periods. Unset options do not limit.
 */
public class QueryParam {

    private boolean zeroAmtNoDisplay;
    private boolean zeroBalNoDisplay;
    private boolean substractPL;
    private long accountVersionPeriodId;
    private QFilter accountFilter;
    private boolean onlyLeafAcctBal;
    private Long[] measureUnitIds;
    private Long[] currencyIds;
    private boolean addAmountFilter = true;
    private Set<Long> assGrpIds;
    private List<QFilter> customFilter;
    private MainEntityType balEntityType;

    /**
     * Drop rows whose local opening, debit, credit and closing amounts are all zero.
     */
    public void setZeroAmtNoDisplay(boolean zeroAmtNoDisplay) {
        this.zeroAmtNoDisplay = zeroAmtNoDisplay;
    }

    /**
     * Drop rows whose local closing balance is zero.
     */
    public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) {
        this.zeroBalNoDisplay = zeroBalNoDisplay;
    }

    /**
     * Leave the P&L carry-forward vouchers (sourcetype '1') out of the debit, credit and year
     * amounts.
     */
    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    /**
     * The period whose account versions name the accounts (the version valid at its end date).
     */
    public void setAccountVersionPeriodId(long accountVersionPeriodId) {
        this.accountVersionPeriodId = accountVersionPeriodId;
    }

    /**
     * A filter on {@code bd_accountview}: only the balances of the accounts passing it.
     */
    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public void setMeasureUnitIds(Long[] measureUnitIds) {
        this.measureUnitIds = measureUnitIds;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    /**
     * Whether rows with no amount at all in any currency (every local, foreign and quantity amount
     * zero) are dropped; true unless set (base-currency queries set false and keep them).
     */
    public void setAddAmountFilter(boolean addAmountFilter) {
        this.addAmountFilter = addAmountFilter;
    }

    public void setAssGrpIds(Set<Long> assGrpIds) {
        this.assGrpIds = assGrpIds;
    }

    boolean isZeroAmtNoDisplay() {
        return zeroAmtNoDisplay;
    }

    boolean isZeroBalNoDisplay() {
        return zeroBalNoDisplay;
    }

    boolean isSubstractPL() {
        return substractPL;
    }

    long getAccountVersionPeriodId() {
        return accountVersionPeriodId;
    }

    QFilter getAccountFilter() {
        return accountFilter;
    }

    boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    Long[] getMeasureUnitIds() {
        return measureUnitIds;
    }

    Long[] getCurrencyIds() {
        return currencyIds;
    }

    boolean isAddAmountFilter() {
        return addAmountFilter;
    }

    Set<Long> getAssGrpIds() {
        return assGrpIds;
    }

    /** Further filters on the balance entity's properties. */
    public List<QFilter> getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }

    /** The balance entity with added properties (such as assist dimensions) the query runs on. */
    public void setBalEntityType(MainEntityType balEntityType) {
        this.balEntityType = balEntityType;
    }

    MainEntityType getBalEntityType() {
        return balEntityType;
    }
}
