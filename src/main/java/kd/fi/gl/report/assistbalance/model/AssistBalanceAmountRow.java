/*
 * Holds one report row's amounts as up to four BalanceUnitVO parts: local always, and origin,
 * quantity and report currency only when asked for. The main constructor builds the parts from a
 * RawBalanceRow, and _generateRpt then derives the report part from the local part by a direct or
 * indirect rate. merge, negate, resetToZero and autoAdjustByAmountDc change each present part in
 * place. clone makes a deep copy through a private constructor that takes the report part as it
 * is.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.Optional;

import kd.bos.exception.KDBizException;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.enums.CurrencyType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.RateVO;

/**
 * 记录辅助余额表行金额数据的数据结构
 */
public class AssistBalanceAmountRow implements Cloneable, Serializable {
    /**
     * Indirect-rate results keep 34 significant digits, so amounts are not cut short. For example,
     * 1234567 / 7 gives 176366.7142857142857142857142857143.
     */
    private static final MathContext MATH_CONTEXT = new MathContext(34, RoundingMode.HALF_DOWN);

    /**
     * Empty when the row was built without origin currency; when it is present, merge also reads
     * the other row's origin.
     */
    private final Optional<BalanceUnitVO> origin; // 原币余额
    private final BalanceUnitVO local; // 本位币余额
    private final Optional<BalanceUnitVO> qty; // 数量金额
    /**
     * Not final because _generateRpt assigns it from a method, after the constructor has set the
     * other parts.
     */
    private Optional<BalanceUnitVO> rpt; // 报告币金额

    /**
     * Number of entries behind the row; merge adds the counts and resetToZero sets it to zero.
     */
    private int ventryCount = 0;

    /**
     * A null rate leaves the report part empty, and a null origin or qty leaves that part empty.
     * local must be assigned before _generateRpt runs, since every report amount is read from it.
     */
    public AssistBalanceAmountRow(BalanceUnitVO origin, BalanceUnitVO local, BalanceUnitVO qty, RateVO rptRate, int ventryCount) {
        this.origin = Optional.ofNullable(origin);
        this.local = local;
        this.qty = Optional.ofNullable(qty);
        this.ventryCount = ventryCount;
        _generateRpt(rptRate);
    }

    /**
     * Used by clone so that a copied report part is kept rather than computed again, as the row
     * holds no rate.
     */
    private AssistBalanceAmountRow(BalanceUnitVO origin, BalanceUnitVO local, BalanceUnitVO qty, BalanceUnitVO rpt, int ventryCount) {
        this.origin = Optional.ofNullable(origin);
        this.local = local;
        this.qty = Optional.ofNullable(qty);
        this.rpt = Optional.ofNullable(rpt);
        this.ventryCount = ventryCount;
    }


    /**
     * AssistBalanceAmountRow构造对象
     *
     * @param isShowByDC   按照借贷方向展示
     * @param accountDc    账户借贷方向
     * @param isShowOrigin 是否要展示原币
     * @param isShowQty    是否需要展示数量，true-展示，false-不展示
     * @param balanceRow   原始金额数据传参
     * @param rptRate      报告币汇率，可以为null，null表示不计算报告币
     * @param ventryCount  分录数
     */
    public AssistBalanceAmountRow(boolean isShowByDC, int accountDc, boolean isShowOrigin, boolean isShowQty, RawBalanceRow balanceRow, RateVO rptRate, int ventryCount) {
        // Each part reads its own columns of balanceRow: the for columns for origin, the local
        // columns for local and the qty columns for quantity.
        if (isShowOrigin) {
            origin = Optional.of(
                    new BalanceUnitVO(CurrencyType.Origin,
                            isShowByDC,
                            accountDc,
                            balanceRow.debitfor,
                            balanceRow.creditfor,
                            balanceRow.beginfor,
                            balanceRow.endfor,
                            balanceRow.yeardebitfor,
                            balanceRow.yearcreditfor)
            );
        } else {
            origin = Optional.empty();
        }

        local = new BalanceUnitVO(CurrencyType.Local,
                isShowByDC,
                accountDc,
                balanceRow.debitlocal,
                balanceRow.creditlocal,
                balanceRow.beginlocal,
                balanceRow.endlocal,
                balanceRow.yeardebitlocal,
                balanceRow.yearcreditlocal);

        if (!isShowQty) {
            qty = Optional.empty();
        } else {
            qty = Optional.of(new BalanceUnitVO(
                    CurrencyType.Qty,
                    isShowByDC,
                    accountDc,
                    balanceRow.debitqty,
                    balanceRow.creditqty,
                    balanceRow.beginqty,
                    balanceRow.endqty,
                    balanceRow.yeardebitqty,
                    balanceRow.yearcreditqty
            ));
        }

        // Must follow the assignment of local, which it reads.
        _generateRpt(rptRate);

        this.ventryCount = ventryCount;

    }

    /**
     * Each of the ten report amounts is computed from the matching local amount. A direct rate
     * multiplies: local debit 100 at rate 0.5 gives 50. Any other rate type divides with
     * MATH_CONTEXT: local debit 100 at rate 8 gives 12.5. A zero rate on the dividing path makes
     * BigDecimal.divide throw ArithmeticException.
     */
    private void _generateRpt(RateVO rptRate) {
        if (null == rptRate) {
            this.rpt = Optional.empty();
        } else {
            // 报告币金额
            this.rpt = Optional.of(new BalanceUnitVO(CurrencyType.Rpt));

            // 算出报告币
            BalanceUnitVO rptVO = this.rpt.get();
            if (RateType.DIRECT_RATE == rptRate.getRateType()) {
                // 直接汇率
                rptVO.setDebit(local.getDebit().multiply(rptRate.getRateValue()));
                rptVO.setCredit(local.getCredit().multiply(rptRate.getRateValue()));
                rptVO.setBeginDebit(local.getBeginDebit().multiply(rptRate.getRateValue()));
                rptVO.setBeginCredit(local.getBeginCredit().multiply(rptRate.getRateValue()));
                rptVO.setYearDebit(local.getYearDebit().multiply(rptRate.getRateValue()));
                rptVO.setYearCredit(local.getYearCredit().multiply(rptRate.getRateValue()));
                rptVO.setYearBeginDebit(local.getYearBeginDebit().multiply(rptRate.getRateValue()));
                rptVO.setYearBeginCredit(local.getYearBeginCredit().multiply(rptRate.getRateValue()));
                rptVO.setEndDebit(local.getEndDebit().multiply(rptRate.getRateValue()));
                rptVO.setEndCredit(local.getEndCredit().multiply(rptRate.getRateValue()));

            } else {
                // 间接汇率
                rptVO.setDebit(local.getDebit().divide(rptRate.getRateValue(), MATH_CONTEXT));
                rptVO.setCredit(local.getCredit().divide(rptRate.getRateValue(), MATH_CONTEXT));
                rptVO.setBeginDebit(local.getBeginDebit().divide(rptRate.getRateValue(), MATH_CONTEXT));
                rptVO.setBeginCredit(local.getBeginCredit().divide(rptRate.getRateValue(), MATH_CONTEXT));
                rptVO.setYearDebit(local.getYearDebit().divide(rptRate.getRateValue(), MATH_CONTEXT));
                rptVO.setYearCredit(local.getYearCredit().divide(rptRate.getRateValue(), MATH_CONTEXT));
                rptVO.setYearBeginDebit(local.getYearBeginDebit().divide(rptRate.getRateValue(), MATH_CONTEXT));
                rptVO.setYearBeginCredit(local.getYearBeginCredit().divide(rptRate.getRateValue(), MATH_CONTEXT));
                rptVO.setEndDebit(local.getEndDebit().divide(rptRate.getRateValue(), MATH_CONTEXT));
                rptVO.setEndCredit(local.getEndCredit().divide(rptRate.getRateValue(), MATH_CONTEXT));
            }
        }
    }


    /**
     * Applies each present part's own adjustment, including the report part.
     */
    public void autoAdjustByAmountDc() {
        if (origin.isPresent()) {
            origin.get().autoAdjustByAmountDc();
        }
        local.autoAdjustByAmountDc();
        if (qty.isPresent()) {
            qty.get().autoAdjustByAmountDc();
        }
        if(rpt.isPresent()){
            rpt.get().autoAdjustByAmountDc();
        }
    }

    /**
     * 是否为不平衡数据
     * @return
     */
    public boolean isBalanceNotEqZero(){
        // Checks local first, then origin and quantity, and stops at the first part whose balance
        // is not zero.
        if(local.isBalanceNotEqZero()){
            return true;
        }
        if(origin.isPresent() && origin.get().isBalanceNotEqZero()){
            return true;
        }
        if(qty.isPresent() && qty.get().isBalanceNotEqZero()){
            return true;
        }

        // 不考虑报告币
        return false;
    }


    @Override
    public AssistBalanceAmountRow clone() throws CloneNotSupportedException {
        // Each present part is cloned, so the copy shares no BalanceUnitVO with this row.
        BalanceUnitVO origin = this.origin.isPresent() ? this.origin.get().clone() : null;
        BalanceUnitVO local = this.local.clone();
        BalanceUnitVO qty = this.qty.isPresent() ? this.qty.get().clone() : null;
        BalanceUnitVO rpt = this.rpt.isPresent() ? this.rpt.get().clone() : null;
        return new AssistBalanceAmountRow(origin, local, qty, rpt, this.ventryCount);
    }

    /**
     * 按照金额方向取相反数
     *
     * @return
     */
    public AssistBalanceAmountRow negate() {
        // Changes this row and returns it, not a copy; clone first to keep the original amounts.
        if (origin.isPresent()) {
            origin.get().negate();
        }
        local.negate();
        if (qty.isPresent()) {
            qty.get().negate();
        }
        if(rpt.isPresent()){
            rpt.get().negate();
        }
        return this;
    }

    /**
     * Empty parts stay empty; only present parts and the entry count are cleared.
     */
    public void resetToZero() {
        if (origin.isPresent()) {
            origin.get().resetToZero();
        }
        local.resetToZero();
        if (qty.isPresent()) {
            qty.get().resetToZero();
        }
        if (rpt.isPresent()) {
            rpt.get().resetToZero();
        }
        this.ventryCount = 0;

    }

    /**
     * 合并另外的金额行，不能传入自身
     *
     * @param anotherRow
     */
    public void merge(AssistBalanceAmountRow anotherRow) {
        // Refuses to merge a row into itself, judged by identity only; the two-argument form has
        // no such check.
        if (this == anotherRow) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        merge(anotherRow, false);
    }

    /**
     * Precondition: any part other than local that is present here must also be present in
     * anotherRow, or Optional.get throws NoSuchElementException. With isSkipOriginCurrency true,
     * this row's origin part is left unchanged and anotherRow's origin is not read. The report
     * part is merged from anotherRow's report part, not computed again from a rate.
     */
    public void merge(AssistBalanceAmountRow anotherRow, boolean isSkipOriginCurrency) {
        if (origin.isPresent() && !isSkipOriginCurrency) {
            origin.get().merge(anotherRow.origin.get());
        }
        local.merge(anotherRow.local);
        if (qty.isPresent()) {
            qty.get().merge(anotherRow.qty.get());
        }

        // 计算merge行
        if(rpt.isPresent()){
            rpt.get().merge(anotherRow.getRpt().get());
        }
        // Entry counts add up; for example, 3 and 2 give 5.
        this.ventryCount = this.ventryCount + anotherRow.ventryCount;

    }

    public Optional<BalanceUnitVO> getOrigin() {
        return origin;
    }

    public BalanceUnitVO getLocal() {
        return local;
    }

    public Optional<BalanceUnitVO> getRpt() {
        return rpt;
    }

    public Optional<BalanceUnitVO> getQty() {
        return qty;
    }

    public int getVentryCount() {
        return ventryCount;
    }

    @Override
    public String toString() {
        return "{" + (origin.isPresent() ? "origin=" + origin.get() : "") + ", local=" + local
                + (qty.isPresent() ? ", qty=" + qty.get() : "")
                + (rpt.isPresent() ? ", rpt=" + rpt.get() : "") + ", ventryCount=" + ventryCount
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AssistBalanceAmountRow amountRow = (AssistBalanceAmountRow) o;
        // Parts are compared through their Optionals, so an empty part equals only an empty part.
        return Objects.equals(origin, amountRow.origin) &&
                Objects.equals(local, amountRow.local)
                && Objects.equals(qty, amountRow.qty) && Objects.equals(rpt, amountRow.rpt)
                && ventryCount == amountRow.ventryCount;


    }
}
