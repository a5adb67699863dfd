/*
 * Builds the row layout of the summary data and a SumSchema of leaf, parent and total DataSchemas,
 * each naming the fields to group by and the fields to sum, all chosen from the query parameters.
 * Column names come from subclass hooks: getCountField gives comma-separated count columns, and
 * getAmountField gives a comma-separated pattern in which "#" becomes for, local, qty or rpt. The
 * RowMeta must exist before the schemas, because every DataSchema is made against it.
 */
package kd.fi.gl.report.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.QueryParamRpt;

public abstract class AbstractReportQuery extends AbstractAccReportQuery{

    private SumSchema sumSchema;
    private RowMeta rowMeta;

    public AbstractReportQuery(QueryParamRpt qpRpt) {
        // The account maps are loaded first; initRowMeta and initSumSchema then call the abstract
        // hooks before the subclass's own fields are assigned, so those hooks must not depend on
        // such fields.
        super(qpRpt);
        initRowMeta();
        initSumSchema();
    }

    /**
     * Totals group by currency only when foreign amounts are summed; otherwise there is no
     * group-by field and a single total results.
     */
    private DataSchema getTotalSchema() {
        boolean includeFor = isGroupByFor();
        String[] groupBy = includeFor ? new String[]{"currency"} : new String[]{};
        String[] sumBy = getSumBy(includeFor, isGroupByLocal(), false);
        return getDataSchema(groupBy, sumBy);
    }

    private void initSumSchema() {
        DataSchema leafSchema = getDataSchema(false);
        DataSchema parentSchema = getDataSchema(true);
        DataSchema totalSchema = getTotalSchema();
        sumSchema = new SumSchema(leafSchema, parentSchema, totalSchema);
    }

    private DataSchema getDataSchema(boolean isParent) {
        // The first non-null schema becomes the head, and every later schema, nulls included, is
        // passed to that head's setParent.
        DataSchema leafSchema = put(null, isParent ? getParentLeafSchema() : getLeafSchema());
        leafSchema = put(leafSchema, getOrgSchema());
        leafSchema = put(leafSchema, getCurSchema());
        leafSchema = put(leafSchema, getAccountSchema());
        return  leafSchema;
    }

    private DataSchema put(DataSchema result, DataSchema input) {
        if (result == null) {
            result = input;
        } else {
            result.setParent(input);
        }
        return result;
    }

    private final static String[] accGrp = new String[]{"account", "period"};
    private DataSchema getAccountSchema() {
        boolean includeFor = isGroupByFor();
        // When foreign amounts are summed, the account level groups by account and currency
        // instead of account and period.
        String[] groupBy = includeFor ? curGrp : accGrp;
        String[] sumBy = getSumBy(includeFor, isGroupByLocal(), false);
        return getDataSchema(groupBy, sumBy);
    }

    private final static String[] curGrp = new String[]{"account", "currency"};
    private DataSchema getCurSchema() {
        if (!sumUpCur()) {
            return null;
        }
        String[] sumBy = getSumBy(true, isGroupByLocal(), false);
        return getDataSchema(curGrp, sumBy);
    }

    private final static String[] orgGrp = new String[]{"account", "currency", "org"};
    private DataSchema getOrgSchema() {
        if (!sumUpOrg()) {
            return null;
        }
        String[] sumBy = getSumBy(true, true, false);
        return getDataSchema(orgGrp, sumBy);
    }

    private final static String[] leafGrp = new String[]{"account", "currency", "org", "assgrp", "measureunit", "period"};
    private DataSchema getLeafSchema() {
        if (!sumUpLeaf()) {
            return null;
        }
        // Leaf rows always sum quantity; local amounts are summed when org is shown, the org tree
        // is shown or local grouping applies.
        String[] sumBy = getSumBy(true, qpRpt.isShowOrg() || isGroupByLocal() || qpRpt.isShowOrgTree(), true);
        return getDataSchema(leafGrp, sumBy);
    }

    private final static String[] parentGrp = new String[]{"account", "currency", "org", "measureunit"};
    private DataSchema getParentLeafSchema() {
        if (!qpRpt.isShowQty()) {
            return null;
        }
        String[] sumBy = getSumBy(true, qpRpt.isShowOrg() || isGroupByLocal() || qpRpt.isShowOrgTree(), true);
        return getDataSchema(parentGrp, sumBy);
    }

    /**
     * For example, with count field "c" and amount pattern "#a,#b", includeFor and includeLocal
     * set and rpt hidden, the result is c, fora, forb, locala, localb. Report-currency columns are
     * added whenever isShowRpt is set, whatever the flags.
     */
    private String[] getSumBy(boolean includeFor, boolean includeLocal, boolean includeQty) {
        String str = getCountField();
        if (includeFor) {
            str = str + "," + getAmountField().replace("#", "for");
        }
        if (includeLocal) {
            str = str + "," + getAmountField().replace("#", "local");
        }
        if (includeQty) {
            str = str + "," + getAmountField().replace("#", "qty");
        }
        if (qpRpt.isShowRpt()) {
            str = str + "," + getAmountField().replace("#", "rpt");
        }
        return str.split(",");
    }

    private boolean isGroupByLocal() {
        // Local amounts are grouped for every org type except VIRTUAL_M.
        return qpRpt.getOrgType() != OrgType.VIRTUAL_M;
    }

    private boolean isGroupByFor() {
        return qpRpt.getCurType() == CurType.FOREIGN || qpRpt.getCurType() == CurType.BASE;
    }

    private DataSchema getDataSchema(String[] groupBy, String[] sumBy) {
        return DataSchema.getDataSchema(groupBy, sumBy, getRowMeta());
    }

    private boolean sumUpLeaf() {
        return qpRpt.isShowAssist() || qpRpt.isShowQty() || qpRpt.isShowPeriod();
    }

    private boolean sumUpOrg() {
        return qpRpt.isShowOrg() || qpRpt.isShowOrgTree();
    }

    private boolean sumUpCur() {
        return qpRpt.isShowCurrency();
    }

    /**
     * Columns come in a fixed order: group fields, then integer count columns, then BigDecimal
     * amounts. Local amounts are always included; foreign, quantity and report amounts depend on
     * the query flags.
     */
    private void initRowMeta() {
        List<Field> fieldList = getGroupFields();
        // 笔数 字段
        for (String ct : getCountField().split(",")) {
            fieldList.add(new Field(ct, DataType.IntegerType));
        }
        List<String> amountField = new ArrayList<>();
        String[] amountLocals = getAmountField().replace("#", "local").split(",");
        Collections.addAll(amountField, amountLocals);
        if (qpRpt.isQueryCurrency()) {
            String[] amountFors = getAmountField().replace("#", "for").split(",");
            Collections.addAll(amountField, amountFors);
        }
        if (qpRpt.isShowQty()) {
            String[] amountQtys = getAmountField().replace("#", "qty").split(",");
            Collections.addAll(amountField, amountQtys);
        }
        if (qpRpt.isShowRpt()) {
            String[] amountRpts = getAmountField().replace("#", "rpt").split(",");
            Collections.addAll(amountField, amountRpts);
        }
        for (String amount : amountField) {
            fieldList.add(new Field(amount, DataType.BigDecimalType));
        }
        rowMeta = new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * A new list is built on each call, so initRowMeta can append to it safely; the order is
     * account, currency, org, assgrp, measureunit, period, skipping the fields whose flag is off.
     */
    private List<Field> getGroupFields() {
        List<Field> fieldList = new ArrayList<>();
        fieldList.add(new Field("account", DataType.LongType));
        if (qpRpt.isQueryCurrency()) {
            fieldList.add(new Field("currency", DataType.LongType));
        }
        if (qpRpt.isShowOrg() || qpRpt.isShowOrgTree()) {
            fieldList.add(new Field("org", DataType.LongType));
        }
        if (qpRpt.isShowAssist()) {
            fieldList.add(new Field("assgrp", DataType.LongType));
        }
        if (qpRpt.isShowQty()) {
            fieldList.add(new Field("measureunit", DataType.LongType));
        }
        if (qpRpt.isShowPeriod()) {
            fieldList.add(new Field("period", DataType.LongType));
        }
        return fieldList;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public String[] getGroupByFields() {
        return getGroupFields().stream().map(Field::getName).toArray(String[]::new);
    }

    @Override
    public SumSchema getSumSchema() {
        return sumSchema;
    }

    /**
     * Must contain "#" in each comma-separated name, because every use replaces it with a prefix.
     */
    protected abstract String getAmountField();

    /**
     * Comma-separated count column names; each becomes an integer column and a summed field.
     */
    protected abstract String getCountField();

    /**
     * 是否查询笔数
     */
    protected abstract boolean isQueryCount();
}
