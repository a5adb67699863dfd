/*
 * Holds one voucher-derived row: key fields, period, assist values, voucher-side foreign, local
 * and quantity amounts, and a voucher count. It is filled by column position like RawBalanceRow,
 * but the column names differ ("org", "currency", "vcount"). Each amount passes through
 * adapterNonBigDecimal, so a present column never yields a null amount. There is no equals or
 * hashCode override, so instances compare by identity.
 */
package kd.fi.gl.report.assistbalance.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.fi.gl.exception.GLErrorCode;

/**
 * 核算凭证源数据对象
 */
public class RawPLVoucherRow {


    public long orgId;
    //核算维度-科目
    public long accMid;
    //核算维度-币别
    public Long currencyId;
    //核算维度-计量单位
    public Long measureUnitId;
    //期间
    public Long period;
    //核算维度构成的值
    public final List<Object> assistValues;
    /**
     * Each amount stays null when its column is absent, and becomes ZERO when the column is
     * present but null.
     */
    public BigDecimal vdebitfor;
    public BigDecimal vcreditfor;
    public BigDecimal vbeginfor;
    public BigDecimal yearvdebitfor;
    public BigDecimal yearvcreditfor;
    public BigDecimal vdebitlocal;
    public BigDecimal vcreditlocal;
    public BigDecimal vbeginlocal;
    public BigDecimal yearvdebitlocal;
    public BigDecimal yearvcreditlocal;
    public BigDecimal vdebitqty;
    public BigDecimal vcreditqty;
    public BigDecimal vbeginqty;
    public BigDecimal yearvdebitqty;
    public BigDecimal yearvcreditqty;
    /**
     * Read from the "vcount" column as an Integer; a Long value or null there throws.
     */
    public int ventryCount = 0;


    /**
     * Position i of dsRow is the column named fieldIndexes.get(i). Unknown names are skipped, and
     * assist values come from the item2 positions in assistFields order.
     */
    public RawPLVoucherRow(Row dsRow, List<String> fieldIndexes, List<Tuple<String, Integer>> assistFields) {
        final int fieldSize = fieldIndexes.size();
        String fieldName;
        Object fieldValue;
        for (int i = 0; i < fieldSize; i++) {
            fieldName = fieldIndexes.get(i);
            fieldValue = dsRow.get(i);
            switch (fieldName) {
                case "org":
                    this.orgId = (Long) fieldValue;
                    break;
                case "account":
                    this.accMid = (Long) fieldValue;
                    break;
                case "currency":
                    this.currencyId = (Long) fieldValue;
                    break;
                case "measureunit":
                    this.measureUnitId = (Long) fieldValue;
                    break;
                case "period":
                    this.period = (Long) fieldValue;
                    break;
                case "vdebitfor":
                    this.vdebitfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "vcreditfor":
                    this.vcreditfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "vbeginfor":
                    this.vbeginfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvdebitfor":
                    this.yearvdebitfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvcreditfor":
                    this.yearvcreditfor = adapterNonBigDecimal(fieldValue);
                    break;
                case "vdebitlocal":
                    this.vdebitlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "vcreditlocal":
                    this.vcreditlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "vbeginlocal":
                    this.vbeginlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvdebitlocal":
                    this.yearvdebitlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvcreditlocal":
                    this.yearvcreditlocal = adapterNonBigDecimal(fieldValue);
                    break;
                case "vdebitqty":
                    this.vdebitqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "vcreditqty":
                    this.vcreditqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "vbeginqty":
                    this.vbeginqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvdebitqty":
                    this.yearvdebitqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvcreditqty":
                    this.yearvcreditqty = adapterNonBigDecimal(fieldValue);
                    break;
                case "vcount":
                    this.ventryCount = (Integer) fieldValue;
                    break;
                default:
                    break;
            }
        }

        assistValues = new ArrayList<>(assistFields.size());
        for (Tuple<String, Integer> assistInfo : assistFields) {
            assistValues.add(dsRow.get(assistInfo.item2));
        }
    }

    /**
     * Null becomes ZERO and a BigDecimal is returned as is. Any other value is parsed from its
     * toString, so Long 15 gives 15 and Double 0.1 gives 0.1, while a non-numeric string throws
     * NumberFormatException.
     */
    private BigDecimal adapterNonBigDecimal(Object value) {
        if (null == value) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * Unlike the RawBalanceRow version, a missing required column is reported only in the
     * exception message, not logged. A missing optional column returns null, since there is no
     * default parameter.
     */
    protected Object getValue(Row dsRow, Map<String/*alias*/, Integer> columnIndexes, String columnName, boolean isMustExist) {
        final Integer colIndex = columnIndexes.get(columnName);
        if (null != colIndex) {
            return dsRow.get(colIndex);
        }
        if (isMustExist) {
            throw new KDBizException(GLErrorCode.BIZ_ERR, "'" + columnName + "' not exists on row:" + dsRow.toString());
        }
        return null;
    }


    public int getVentryCount() {
        return ventryCount;
    }
}
