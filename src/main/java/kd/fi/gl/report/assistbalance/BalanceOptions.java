/*
 * Holds four boolean report options as getter and setter pairs; every flag is false until its
 * setter is called, and nothing checks one flag against another.
 */
package kd.fi.gl.report.assistbalance;

public class BalanceOptions {

    private boolean isShowLeafAccount; //显示下级

    private boolean noZeroAmount; //无金额不显示

    private boolean noZeroBalance; //余额为0不显示

    private boolean isSubstractPL;

    public boolean isShowLeafAccount() {
        return isShowLeafAccount;
    }

    /**
     * The setter names carry an "Is" prefix that their getters lack, so setIsNoZeroAmount pairs
     * with isNoZeroAmount.
     */
    public void setIsShowLeafAccount(boolean showLeafAccount) {
        isShowLeafAccount = showLeafAccount;
    }

    public boolean isNoZeroAmount() {
        return noZeroAmount;
    }

    public void setIsNoZeroAmount(boolean noZeroAmount) {
        this.noZeroAmount = noZeroAmount;
    }

    public boolean isNoZeroBalance() {
        return noZeroBalance;
    }

    public void setIsNoZeroBalance(boolean noZeroBalance) {
        this.noZeroBalance = noZeroBalance;
    }

    public boolean isSubstractPL() {
        return isSubstractPL;
    }

    public void setIsSubstractPL(boolean substractPL) {
        isSubstractPL = substractPL;
    }
}
