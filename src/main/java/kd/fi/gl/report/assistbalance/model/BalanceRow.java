package kd.fi.gl.report.assistbalance.model;

/**
 * The amounts of one balance key.
 */
public class BalanceRow {

    private final AssistBalanceKey balanceKey;
    private final AssistBalanceAmountRow amount;

    public BalanceRow(AssistBalanceKey balanceKey, AssistBalanceAmountRow amount) {
        this.balanceKey = balanceKey;
        this.amount = amount;
    }

    public AssistBalanceKey getBalanceKey() {
        return balanceKey;
    }

    public AssistBalanceAmountRow getAmount() {
        return amount;
    }

    /**
     * Adds the other row's amounts to this row's (the original-currency ones unless skipped).
     */
    public void merge(BalanceRow other, boolean isSkipOriginCur) {
        amount.merge(other.getAmount(), isSkipOriginCur);
    }

    @Override
    public String toString() {
        return balanceKey + "=" + amount;
    }
}
