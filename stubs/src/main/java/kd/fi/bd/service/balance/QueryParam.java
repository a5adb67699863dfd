// Stand-in for the finance base module's balance query options (kd.fi.bd.service.balance): a plain bean.
package kd.fi.bd.service.balance;

import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The options of {@link BalanceQueryExecutor#getBalance}; unset options do not restrict the rows.
 */
public class QueryParam {

    private boolean zeroAmtNoDisplay;
    private boolean zeroBalNoDisplay;
    private boolean substractPL;
    private QFilter accountFilter;
    private boolean onlyLeafAcctBal;
    private Long[] measureUnitIds;
    private Long[] currencyIds;
    private Set<Long> assGrpIds;
    private List<QFilter> customFilter;
    private MainEntityType balEntityType;

    /** Leave out rows whose amounts are all zero. */
    public void setZeroAmtNoDisplay(boolean zeroAmtNoDisplay) {
        this.zeroAmtNoDisplay = zeroAmtNoDisplay;
    }

    public boolean isZeroAmtNoDisplay() {
        return zeroAmtNoDisplay;
    }

    /** Leave out rows whose base-currency end balance is zero. */
    public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) {
        this.zeroBalNoDisplay = zeroBalNoDisplay;
    }

    public boolean isZeroBalNoDisplay() {
        return zeroBalNoDisplay;
    }

    /** Take the P&L carry-forward vouchers out of the amounts. */
    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    public boolean isSubstractPL() {
        return substractPL;
    }

    /** A filter on bd_accountview choosing the accounts. */
    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    /** Only balances of leaf accounts. */
    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    public void setMeasureUnitIds(Long[] measureUnitIds) {
        this.measureUnitIds = measureUnitIds;
    }

    public Long[] getMeasureUnitIds() {
        return measureUnitIds;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Long[] getCurrencyIds() {
        return currencyIds;
    }

    /** Only rows of these assist groups. */
    public void setAssGrpIds(Set<Long> assGrpIds) {
        this.assGrpIds = assGrpIds;
    }

    public Set<Long> getAssGrpIds() {
        return assGrpIds;
    }

    /** Extra filters on the balance entity (may be null). */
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

    public MainEntityType getBalEntityType() {
        return balEntityType;
    }
}
