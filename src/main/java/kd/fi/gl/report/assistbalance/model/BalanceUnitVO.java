package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.exception.KDBizException;
import kd.fi.gl.enums.CurrencyType;
import kd.fi.gl.exception.GLErrorCode;

/**
 * One block of amounts of a balance row (original currency, base currency, quantity or report
 * currency): the period's debit and credit, the year's debit and credit, and the balances at the
 * year's begin, the range's begin and its end, each held as a debit and a credit side.
 */
public class BalanceUnitVO implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /** Instances made since the last reset (for the query's statistics log). */
    public static int INIT_COUNT = 0;

    private final CurrencyType type;
    private BigDecimal debit = BigDecimal.ZERO;
    private BigDecimal credit = BigDecimal.ZERO;
    private BigDecimal beginDebit = BigDecimal.ZERO;
    private BigDecimal beginCredit = BigDecimal.ZERO;
    private BigDecimal yearDebit = BigDecimal.ZERO;
    private BigDecimal yearCredit = BigDecimal.ZERO;
    private BigDecimal yearBeginDebit = BigDecimal.ZERO;
    private BigDecimal yearBeginCredit = BigDecimal.ZERO;
    private BigDecimal endDebit = BigDecimal.ZERO;
    private BigDecimal endCredit = BigDecimal.ZERO;

    /** A block with all amounts zero. */
    public BalanceUnitVO(CurrencyType type) {
        INIT_COUNT++;
        this.type = type;
    }

    /**
     * A block from a balance row's amounts (null counts as zero). The year-begin balance is the end
     * balance less the year's debit plus its credit. Each balance goes to the side of its sign (a
     * negative one to the credit side as a positive amount); with isShowByDC it stays on the
     * account's side instead: a debit account's balance on the debit side, a credit account's
     * balance negated on the credit side (either may be negative).
     *
     * @param accountDc 1 debit account, -1 credit account
     */
    public BalanceUnitVO(CurrencyType type, boolean isShowByDC, int accountDc, BigDecimal debit, BigDecimal credit,
                         BigDecimal begin, BigDecimal end, BigDecimal yearDebit, BigDecimal yearCredit) {
        this(type);
        this.debit = nz(debit);
        this.credit = nz(credit);
        this.yearDebit = nz(yearDebit);
        this.yearCredit = nz(yearCredit);
        // Reverses the year's movements to get back to the year's opening balance: end 100, year
        // debit 30 and year credit 10 give 100 - 30 + 10 = 80.
        BigDecimal yearBegin = nz(end).subtract(this.yearDebit).add(this.yearCredit);
        BigDecimal[] sides = side(nz(begin), isShowByDC, accountDc);
        beginDebit = sides[0];
        beginCredit = sides[1];
        sides = side(nz(end), isShowByDC, accountDc);
        endDebit = sides[0];
        endCredit = sides[1];
        sides = side(yearBegin, isShowByDC, accountDc);
        yearBeginDebit = sides[0];
        yearBeginCredit = sides[1];
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Returns {debit side, credit side}. By sign, -50 gives {0, 50}, 50 gives {50, 0}, and zero
     * goes to the debit side. By the account's side, a credit account (-1) turns -50 into {0, 50}
     * and 20 into {0, -20}; any accountDc other than -1 counts as debit.
     */
    private static BigDecimal[] side(BigDecimal balance, boolean isShowByDC, int accountDc) {
        if (isShowByDC) {
            return accountDc == -1 ? new BigDecimal[] {BigDecimal.ZERO, balance.negate()}
                    : new BigDecimal[] {balance, BigDecimal.ZERO};
        }
        return balance.signum() >= 0 ? new BigDecimal[] {balance, BigDecimal.ZERO}
                : new BigDecimal[] {BigDecimal.ZERO, balance.negate()};
    }

    /**
     * Puts each balance (year begin, begin, end) on the side of the sign of its debit less credit.
     */
    public void autoAdjustByAmountDc() {
        // Nets each pair first: begin debit 30 and credit 50 net to -20, giving {0, 20}. The
        // period and year movements are left as they are.
        BigDecimal[] sides = side(beginDebit.subtract(beginCredit), false, 1);
        beginDebit = sides[0];
        beginCredit = sides[1];
        sides = side(endDebit.subtract(endCredit), false, 1);
        endDebit = sides[0];
        endCredit = sides[1];
        sides = side(yearBeginDebit.subtract(yearBeginCredit), false, 1);
        yearBeginDebit = sides[0];
        yearBeginCredit = sides[1];
    }

    /**
     * Whether any amount of the block is not zero.
     */
    public boolean isBalanceNotEqZero() {
        // Uses signum, so 0.00 counts as zero whatever its scale.
        for (BigDecimal value : values()) {
            if (value.signum() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Negates every amount. */
    public void negate() {
        // Works on an array of the fields and writes it back through set; values and set must list
        // the ten fields in the same order.
        BigDecimal[] values = values();
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].negate();
        }
        set(values);
    }

    /**
     * Keeps the type; only the ten amounts return to zero.
     */
    public void resetToZero() {
        BigDecimal[] values = values();
        java.util.Arrays.fill(values, BigDecimal.ZERO);
        set(values);
    }

    /**
     * Adds the other block's amounts, field by field.
     */
    public void merge(BalanceUnitVO other) {
        // Relies on values returning the fields in the same order for both blocks; the other
        // block's type is not checked.
        BigDecimal[] values = values();
        BigDecimal[] others = other.values();
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].add(others[i]);
        }
        set(values);
    }

    private BigDecimal[] values() {
        return new BigDecimal[] {debit, credit, beginDebit, beginCredit, yearDebit, yearCredit, yearBeginDebit,
            yearBeginCredit, endDebit, endCredit};
    }

    private void set(BigDecimal[] v) {
        debit = v[0];
        credit = v[1];
        beginDebit = v[2];
        beginCredit = v[3];
        yearDebit = v[4];
        yearCredit = v[5];
        yearBeginDebit = v[6];
        yearBeginCredit = v[7];
        endDebit = v[8];
        endCredit = v[9];
    }

    @Override
    public BalanceUnitVO clone() {
        try {
            INIT_COUNT++;
            return (BalanceUnitVO) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDBizException(GLErrorCode.SYS_ERR);
        }
    }

    public CurrencyType getType() {
        return type;
    }

    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    public BigDecimal getBeginDebit() {
        return beginDebit;
    }

    public void setBeginDebit(BigDecimal beginDebit) {
        this.beginDebit = beginDebit;
    }

    public BigDecimal getBeginCredit() {
        return beginCredit;
    }

    public void setBeginCredit(BigDecimal beginCredit) {
        this.beginCredit = beginCredit;
    }

    public BigDecimal getYearDebit() {
        return yearDebit;
    }

    public void setYearDebit(BigDecimal yearDebit) {
        this.yearDebit = yearDebit;
    }

    public BigDecimal getYearCredit() {
        return yearCredit;
    }

    public void setYearCredit(BigDecimal yearCredit) {
        this.yearCredit = yearCredit;
    }

    public BigDecimal getYearBeginDebit() {
        return yearBeginDebit;
    }

    public void setYearBeginDebit(BigDecimal yearBeginDebit) {
        this.yearBeginDebit = yearBeginDebit;
    }

    public BigDecimal getYearBeginCredit() {
        return yearBeginCredit;
    }

    public void setYearBeginCredit(BigDecimal yearBeginCredit) {
        this.yearBeginCredit = yearBeginCredit;
    }

    public BigDecimal getEndDebit() {
        return endDebit;
    }

    public void setEndDebit(BigDecimal endDebit) {
        this.endDebit = endDebit;
    }

    public BigDecimal getEndCredit() {
        return endCredit;
    }

    public void setEndCredit(BigDecimal endCredit) {
        this.endCredit = endCredit;
    }

    @Override
    public boolean equals(Object o) {
        // BigDecimal equality counts scale, so 1.0 and 1.00 make two blocks unequal. hashCode
        // leaves out the type, which still gives equal blocks equal hashes.
        return o instanceof BalanceUnitVO && type == ((BalanceUnitVO) o).type
                && java.util.Arrays.equals(values(), ((BalanceUnitVO) o).values());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        return type + java.util.Arrays.toString(values());
    }
}
