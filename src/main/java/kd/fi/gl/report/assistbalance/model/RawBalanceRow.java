/*
 * Holds one balance row read from a dataset row: key fields (org, account, currency, unit, period,
 * end period, assist values) plus foreign-currency, local-currency and quantity amounts and a
 * voucher count. The constructor fills fields by column position. preprocess then trims the
 * amounts to a start–end period range, and merge adds another row's amounts into this one. equals
 * and hashCode use only the key fields, so two rows that differ only in amounts compare equal.
 */
package kd.fi.gl.report.assistbalance.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 余额表原始对象
 */
public class RawBalanceRow {
    /**
     * Logs under the DataSetHelper category, not this class; only getValue writes to it.
     */
    private static final Log LOG = LogFactory.getLog(DataSetHelper.class);

    /**
     * Primitive, so it stays 0 when the dataset has no "orgid" column, and a null value in that
     * column throws NullPointerException when unboxed.
     */
    public long orgId;
    //核算维度-科目
    public long accMid;
    //核算维度-币别
    public Long currencyId;
    //核算维度-计量单位
    public Long measureUnitId;
    //期间
    public Long period;
    //结束期间
    public Long endPeriod;
    //核算维度构成的值
    public final List<Object> assistValues;
    /**
     * Unlike the other foreign amounts these start null and stay null without their columns; merge
     * tests debitfor for null to decide whether to add the whole foreign group.
     */
    public BigDecimal debitfor, creditfor;
    //初始余额
    public BigDecimal beginfor = BigDecimal.ZERO;
    //期末余额
    public BigDecimal endfor = BigDecimal.ZERO;
    //本年借方发生额
    public BigDecimal yeardebitfor = BigDecimal.ZERO;
    //本年贷方发生额
    public BigDecimal yearcreditfor = BigDecimal.ZERO;
    /**
     * These and endlocal have no zero default, yet merge adds every local amount unconditionally,
     * so local columns must be read for merge to work.
     */
    public BigDecimal debitlocal, creditlocal;
    //初始余额
    public BigDecimal beginlocal = BigDecimal.ZERO;
    //期末余额
    public BigDecimal endlocal;
    //本年借方发生额
    public BigDecimal yeardebitlocal = BigDecimal.ZERO;
    //本年贷方发生额
    public BigDecimal yearcreditlocal = BigDecimal.ZERO;
    /**
     * Stay null when the quantity columns are absent; merge skips the quantity group when debitqty
     * is null.
     */
    public BigDecimal debitqty, creditqty;
    //初始数量
    public BigDecimal beginqty = BigDecimal.ZERO;
    //期末数量
    public BigDecimal endqty = BigDecimal.ZERO;
    //本年借方数量
    public BigDecimal yeardebitqty = BigDecimal.ZERO;
    //本年贷方数量
    public BigDecimal yearcreditqty = BigDecimal.ZERO;
    //凭证数量
    public int ventryCount = 0;


    /**
     * fieldIndexes.get(i) names the column at position i of dsRow, and names not in the switch are
     * ignored. A present column with a null value overwrites the ZERO defaults with null, except
     * for the primitive orgId, accMid and ventryCount, where null throws on unboxing. A value of
     * another type throws ClassCastException; a count read as Long, for example, fails the Integer
     * cast.
     */
    public RawBalanceRow(Row dsRow, List<String> fieldIndexes, List<Tuple<String/*alias*/, Integer>> assistFields) {
        final int fieldSize = fieldIndexes.size();
        String fieldName;
        Object fieldValue;
        for (int i = 0; i < fieldSize; i++) {
            fieldName = fieldIndexes.get(i);
            fieldValue = dsRow.get(i);
            switch (fieldName) {
                case "orgid":
                    this.orgId = (Long) fieldValue;
                    break;
                case "account":
                    this.accMid = (Long) fieldValue;
                    break;
                case "currencyid":
                    this.currencyId = (Long) fieldValue;
                    break;
                case "measureunit":
                    this.measureUnitId = (Long) fieldValue;
                    break;
                case "period":
                    this.period = (Long) fieldValue;
                    break;
                case "endperiod":
                    this.endPeriod = (Long) fieldValue;
                    break;
                case "debitfor":
                    this.debitfor = (BigDecimal) fieldValue;
                    break;
                case "creditfor":
                    this.creditfor = (BigDecimal) fieldValue;
                    break;
                case "beginfor":
                    this.beginfor = (BigDecimal) fieldValue;
                    break;
                case "endfor":
                    this.endfor = (BigDecimal) fieldValue;
                    break;
                case "yeardebitfor":
                    this.yeardebitfor = (BigDecimal) fieldValue;
                    break;
                case "yearcreditfor":
                    this.yearcreditfor = (BigDecimal) fieldValue;
                    break;
                case "debitlocal":
                    this.debitlocal = (BigDecimal) fieldValue;
                    break;
                case "creditlocal":
                    this.creditlocal = (BigDecimal) fieldValue;
                    break;
                case "beginlocal":
                    this.beginlocal = (BigDecimal) fieldValue;
                    break;
                case "endlocal":
                    this.endlocal = (BigDecimal) fieldValue;
                    break;
                case "yeardebitlocal":
                    this.yeardebitlocal = (BigDecimal) fieldValue;
                    break;
                case "yearcreditlocal":
                    this.yearcreditlocal = (BigDecimal) fieldValue;
                    break;
                case "debitqty":
                    this.debitqty = (BigDecimal) fieldValue;
                    break;
                case "creditqty":
                    this.creditqty = (BigDecimal) fieldValue;
                    break;
                case "beginqty":
                    this.beginqty = (BigDecimal) fieldValue;
                    break;
                case "endqty":
                    this.endqty = (BigDecimal) fieldValue;
                    break;
                case "yeardebitqty":
                    this.yeardebitqty = (BigDecimal) fieldValue;
                    break;
                case "yearcreditqty":
                    this.yearcreditqty = (BigDecimal) fieldValue;
                    break;
                case "count":
                    this.ventryCount = (Integer) fieldValue;
                    break;
                default:
                    break;
            }
        }

        // Assist values are read at the positions held in item2, in assistFields order; equals
        // compares them in that order.
        assistValues = new ArrayList<>(assistFields.size());
        for (Tuple<String, Integer> assistInfo : assistFields) {
            assistValues.add(dsRow.get(assistInfo.item2));
        }
    }

    /**
     * 预处理金额<p>
     *
     * @param startPeriodId 开始期间
     * @param endPeriodId   结束期间
     * @param isShowOrigin  是否显示原币
     * @param isShowQty     是否显示数量
     */
    public void preprocess(long startPeriodId, long endPeriodId, boolean isShowOrigin, boolean isShowQty) {
        // 期间不等于开始期间
        if (this.period != startPeriodId) {
            // 期间早于开始期间且余额延续到开始期间之后，期初取期末值
            if (this.period < startPeriodId && this.endPeriod > startPeriodId) {
                // Reached when the row's period differs from the start (a null period throws on
                // unboxing). A row that began before the start and runs past it already holds the
                // balance at the start as its end value. For example, with start 5, a row with
                // period 3 and endPeriod 7 gets its end amounts copied into the begin amounts.
                if (isShowOrigin) {
                    this.beginfor = this.endfor;
                }
                // Local amounts are adjusted whatever the flags are. Foreign and quantity amounts
                // change only when their flag is set, and otherwise keep the dataset values.
                this.beginlocal = this.endlocal;
                if (isShowQty) {
                    this.beginqty = this.endqty;
                }
            } else {
                //其它情况全部重置
                if (isShowOrigin) {
                    // Covers rows starting after the start period, and rows that started earlier
                    // but ended at or before it.
                    this.beginfor = BigDecimal.ZERO;
                }
                this.beginlocal = BigDecimal.ZERO;
                if (isShowQty) {
                    this.beginqty = BigDecimal.ZERO;
                }
            }
        }
        //小于开始期间的,发生额置零
        if (this.period < startPeriodId) {
            // Movements dated before the start lie outside the range. In the example above (start
            // 5, period 3), debit and credit drop to zero.
            if (isShowOrigin) {
                this.debitfor = BigDecimal.ZERO;
                this.creditfor = BigDecimal.ZERO;
            }
            this.debitlocal = BigDecimal.ZERO;
            this.creditlocal = BigDecimal.ZERO;
            if (isShowQty) {
                this.debitqty = BigDecimal.ZERO;
                this.creditqty = BigDecimal.ZERO;
            }
        }
        //余额在截止期间前已结束、期间晚于截止期间或期间不在截止期间所在年度内，本年累计置零
        if (this.endPeriod != 0 && (this.endPeriod <= endPeriodId || this.period > endPeriodId || this.period <= (endPeriodId / GLUtil.YEAR_PERIOD_L) * GLUtil.YEAR_PERIOD_L)) {
            // The year bound divides endPeriodId by YEAR_PERIOD_L and multiplies back, rounding
            // down to a multiple of it, so a period at or below that multiple falls outside the
            // end period's year. An endPeriod of 0 skips only this reset. With end 8 and a row
            // with endPeriod 7, the condition 7 <= 8 clears the year totals whatever the constant
            // is.
            if (isShowOrigin) {
                this.yeardebitfor = BigDecimal.ZERO;
                this.yearcreditfor = BigDecimal.ZERO;
            }
            this.yeardebitlocal = BigDecimal.ZERO;
            this.yearcreditlocal = BigDecimal.ZERO;
            if (isShowQty) {
                this.yeardebitqty = BigDecimal.ZERO;
                this.yearcreditqty = BigDecimal.ZERO;
            }
        }
        //期间晚于截止期间或余额在截止期间前已结束，期末置零
        if (this.period > endPeriodId || this.endPeriod <= endPeriodId) {
            // The end balance counts only if the row starts by the end period and continues past
            // it. With end 8, endPeriod 7 clears it. The endPeriod != 0 exemption above does not
            // apply here.
            if (isShowOrigin) {
                this.endfor = BigDecimal.ZERO;
            }
            this.endlocal = BigDecimal.ZERO;
            if (isShowQty) {
                this.endqty = BigDecimal.ZERO;
            }
        }
        //只统计开始至截止期间内的凭证数量
        if (this.ventryCount > 0 && (this.period < startPeriodId || this.period > endPeriodId)) {
            // Counts only vouchers whose period lies in [start, end]; the example row with period
            // 3 and start 5 drops to 0.
            this.ventryCount = 0;
        }
    }

    /**
     * 进行快照合并
     *
     * @param snapshot 同一个快照上的信息
     */
    public void merge(RawBalanceRow snapshot) {
        // Amounts are added without checking that the two rows' keys match, and no key field is
        // changed.
        if (null == snapshot) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        // Only this row's debitfor is tested. Every foreign field of snapshot must then be
        // non-null, or BigDecimal.add throws NullPointerException.
        if (null != this.debitfor) {
            this.debitfor = this.debitfor.add(snapshot.debitfor);
            this.creditfor = this.creditfor.add(snapshot.creditfor);
            this.beginfor = this.beginfor.add(snapshot.beginfor);
            this.endfor = this.endfor.add(snapshot.endfor);
            this.yeardebitfor = this.yeardebitfor.add(snapshot.yeardebitfor);
            this.yearcreditfor = this.yearcreditfor.add(snapshot.yearcreditfor);
        }
        // Added with no null check, so all six local amounts must be non-null on both rows.
        this.debitlocal = this.debitlocal.add(snapshot.debitlocal);
        this.creditlocal = this.creditlocal.add(snapshot.creditlocal);
        this.beginlocal = this.beginlocal.add(snapshot.beginlocal);
        this.endlocal = this.endlocal.add(snapshot.endlocal);
        this.yeardebitlocal = this.yeardebitlocal.add(snapshot.yeardebitlocal);
        this.yearcreditlocal = this.yearcreditlocal.add(snapshot.yearcreditlocal);
        // As with the foreign group, the test is on this row's debitqty only, and snapshot's
        // quantity fields must be non-null.
        if (null != this.debitqty) {
            this.debitqty = this.debitqty.add(snapshot.debitqty);
            this.creditqty = this.creditqty.add(snapshot.creditqty);
            this.beginqty = this.beginqty.add(snapshot.beginqty);
            this.endqty = this.endqty.add(snapshot.endqty);
            this.yeardebitqty = this.yeardebitqty.add(snapshot.yeardebitqty);
            this.yearcreditqty = this.yearcreditqty.add(snapshot.yearcreditqty);
        }
        this.ventryCount += snapshot.ventryCount;
    }

    /**
     * Looks up the column's position by name. A present column returns its value even when that
     * value is null. A missing required column is logged with the row and then throws. A missing
     * optional column yields defaultValue.
     */
    protected Object getValue(Row dsRow, Map<String/*alias*/, Integer> columnIndexes, String columnName, boolean isMustExist, Object defaultValue) {
        final Integer colIndex = columnIndexes.get(columnName);
        if (null != colIndex) {
            return dsRow.get(colIndex);
        }
        if (isMustExist) {
            LOG.error("'" + columnName + "' not exists on row:" + dsRow.toString());
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a RawBalanceRow.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RawBalanceRow that = (RawBalanceRow) o;
        // Only key fields are compared; amounts and ventryCount are ignored.
        return assistValues.equals(that.assistValues)
                && orgId == that.orgId
                && accMid == that.accMid
                && Objects.equals(period, that.period)
                && Objects.equals(currencyId, that.currencyId)
                && Objects.equals(measureUnitId, that.measureUnitId)
                && Objects.equals(endPeriod, that.endPeriod);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping the two consistent.
        return Objects.hash(orgId, accMid, currencyId, measureUnitId, period, endPeriod, assistValues);
    }

    @Override
    public String toString() {
        return "RawBalanceRow{" +
                "orgId=" + orgId +
                ", accMid=" + accMid +
                ", currencyId=" + currencyId +
                ", measureUnitId=" + measureUnitId +
                ", period=" + period +
                ", endPeriod=" + endPeriod +
                ", assistValues=" + assistValues +
                ", debitfor=" + debitfor +
                ", creditfor=" + creditfor +
                ", beginfor=" + beginfor +
                ", endfor=" + endfor +
                ", yeardebitfor=" + yeardebitfor +
                ", yearcreditfor=" + yearcreditfor +
                ", debitlocal=" + debitlocal +
                ", creditlocal=" + creditlocal +
                ", beginlocal=" + beginlocal +
                ", endlocal=" + endlocal +
                ", yeardebitlocal=" + yeardebitlocal +
                ", yearcreditlocal=" + yearcreditlocal +
                ", debitqty=" + debitqty +
                ", creditqty=" + creditqty +
                ", beginqty=" + beginqty +
                ", endqty=" + endqty +
                ", yeardebitqty=" + yeardebitqty +
                ", yearcreditqty=" + yearcreditqty +
                ", ventryCount=" + ventryCount +
                '}';
    }
}
