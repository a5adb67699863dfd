/*
 * Produces the grand-total row (rowtype "5") of the subsidiary report in two ways. Without the
 * detail data, it sums debit and credit over the vouchers matched by filters kept in the shared
 * context, adds the summed opening balances from a cached dataset, and builds one row in the
 * detail batch's row layout. With the detail data, it sums the rows of rowtype 3, derives the
 * closing balance from each group's latest period, and reshapes the result to the detail columns
 * so it can be unioned onto them. Both return an empty dataset when no selection object is
 * present.
 */
package kd.fi.gl.report.subsidiary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.schema.property.Prop;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.model.schema.report.SubsidiarySchema;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

public class SubsidiaryTotalQuery implements TotalQuery<Map<String, HashSet<Object>>> {
    @Override
    public DataSet query(ReportQueryParam queryParam, Map<String, HashSet<Object>> selectedObj, Context context) {
        if (selectedObj == null) {
            return GLUtil.getEmptyDS(getClass());
        }
        // The voucher filters are read from the shared context as a serialized string and rebuilt
        // into QFilter objects.
        QFilter[] vchFilters = GLUtil.deserializeQFilter(context.query(SubsidiarySchema.schema.Key_vchFilterStr));
        VoucherSchema schema = VoucherSchema.instance;

        DataSet voucher = VoucherQueryUtils.queryDataSet(Prop.toSelectFieldStr(schema.creditLocal, schema.debitLocal, schema.assgrp)
                , vchFilters, null, -1);
        BigDecimal creditSum = BigDecimal.ZERO;
        BigDecimal debitSum = BigDecimal.ZERO;
        BigDecimal endSum = BigDecimal.ZERO;

        // An empty groupBy collapses all vouchers into at most one row holding the credit and
        // debit totals; with no rows the sums stay at zero.
        DataSet voucherSum = voucher.select(new String[]{schema.creditLocal.toFullName(), schema.debitLocal.toFullName()})
                .groupBy()
                .sum(schema.creditLocal.toFullName())
                .sum(schema.debitLocal.toFullName())
                .finish();

        if (voucherSum.hasNext()) {
            Row row = voucherSum.next();
            creditSum = row.getBigDecimal(schema.creditLocal.toFullName());
            debitSum = row.getBigDecimal(schema.debitLocal.toFullName());
        }
        voucherSum.close();
        voucher.close();

        String beginBalanceCacheID = context.query(SubsidiarySchema.schema.Key_beginBalanceCacheID);

        // The opening balances are read from the dataset cached under the id stored in the
        // context, and their endlocal values are summed into one figure.
        DataSet beginBalanceSum = Algo.getCacheDataSet(beginBalanceCacheID)
                .toDataSet(Algo.create(getClass().getName() + "#beginBalance"), true)
                .select("endlocal")
                .groupBy()
                .sum("endlocal")
                .finish();

        if (beginBalanceSum.hasNext()) {
            endSum = beginBalanceSum.next().getBigDecimal("endlocal");
        }
        beginBalanceSum.close();
        // Closing balance is opening plus debit minus credit: opening 100, debit 30, credit 50
        // gives 80, while opening 20, debit 10, credit 50 gives -20.
        endSum = endSum.add(debitSum.subtract(creditSum));
        // By this point the caller has replaced the cached id under this key with the detail
        // RowMeta itself, so the total row gets the detail column layout; fields not set below
        // stay null.
        RowMeta rowMeta = context.query(TotalCalculateReportPlugin.Key_detailRowMeta);
        Object[] totalRow = new Object[rowMeta.getFields().length];
        totalRow[rowMeta.getFieldIndex("rowtype")] = "5";
        totalRow[rowMeta.getFieldIndex("desc")] = ResManager.loadKDString("本期总合计", "TotalCalculateReportPlugin_1", GLApp.instance.reportModule());
        // BigDecimal.compareTo yields -1, 0 or 1, so dc holds the balance sign as text and
        // endlocal keeps only its magnitude: -20 becomes dc "-1" with endlocal 20.
        totalRow[rowMeta.getFieldIndex("dc")] =  endSum.compareTo(BigDecimal.ZERO) + "";
        totalRow[rowMeta.getFieldIndex("debitlocal")] = debitSum;
        totalRow[rowMeta.getFieldIndex("creditlocal")] = creditSum;
        totalRow[rowMeta.getFieldIndex("endlocal")] = endSum.abs();
        totalRow[rowMeta.getFieldIndex("basecurrency")] = context.query(SubsidiarySchema.schema.Key_baseCurrencyID);


        DataSetBuilder totalDsBuilder = Algo.create(this.getClass().getName() + "#totalRow").createDataSetBuilder(rowMeta);
        totalDsBuilder.append(totalRow);

        DataSet dataSet = totalDsBuilder.build();
        return dataSet;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Map<String, HashSet<Object>> selectedObj, DataSet detailDS, Context context) {
        if (selectedObj == null) {
            return GLUtil.getEmptyDS(getClass());
        }
        List<String> assTypeSel = context.query(SubsidiarySchema.schema.Key_assTypeSel);
        String[] SUMBY = context.query(SubsidiarySchema.schema.Key_sumBy);
        Long currLocal = context.query(SubsidiarySchema.schema.Key_baseCurrencyID);
        List<String> groupbys = new ArrayList<>(assTypeSel);
        groupbys.add("accountnumber");
        groupbys.add("currencycolumn");
        // The measure unit joins the grouping only when the quantity option is on.
        if (queryParam.getFilter().getBoolean("showqty")) {
            groupbys.add("measureunit");
        }
        groupbys.add("dc");


        // For each group of rowtype-3 rows, keeps the endlocal paired with the greatest period,
        // together with the group's dc.
        DataSet periodBalSet = detailDS.filter("rowtype=3").groupBy(groupbys.toArray(new String[0])).maxP("period", "endlocal").finish().select(new String[]{"endlocal", "dc"});
        // Signs each balance by dc and adds them into one row, so 50 with dc 1 and 30 with dc -1
        // give 20; the constant rowtype "5" serves as the key for the join below.
        periodBalSet = periodBalSet.groupBy().sum("case when dc=-1 then -1*endlocal else endlocal end", "endlocal").finish().addField("5", "rowtype");
        Field[] oldFields = detailDS.getRowMeta().getFields();
        String[] groupBy = new String[]{"rowtype"};
        DataSet sumSet = MulOrgQPRpt.gainSumSet(detailDS, groupBy, SUMBY);
        // Sums the SUMBY columns of rowtype-3 rows, relabels them as the total row, attaches the
        // signed balance and sets dc from its sign; the description is wrapped in quotes so the
        // expression yields a string literal.
        sumSet = sumSet.filter("rowtype=3").removeFields("rowtype").addField("5", "rowtype")
                .leftJoin(periodBalSet).on("rowtype", "rowtype")
                .select(SUMBY, new String[]{"rowtype", "endlocal"}).finish().addField("case when endlocal>0 then '1' when endlocal=0 then '0' else '-1' end", "dc")
                .addField(String.format(ResManager.loadKDString("%1$s本期总合计%2$s", "SubsiDiaryRightQueryRpt_3", "fi-gl-report"), "'", "'"), "desc");
        periodBalSet.close();
        return gainSumSetHelper(sumSet, oldFields, currLocal);
    }

    /**
     * Projects the total set onto the detail dataset's field order so the two can be unioned:
     * shared fields are kept, endlocal is made non-negative, and the other fields get a constant
     * of their type.
     */
    private DataSet gainSumSetHelper(DataSet ds, Field[] oldFields, long currLocal) {
        List<String> list = new ArrayList();
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> newCols = new ArrayList(fields.length);
        for (Field field : fields) {
            newCols.add(field.getName().toLowerCase());
        }
        for (Field field : oldFields) {
            String name = field.getName().toLowerCase();
            if (newCols.contains(name)) {
                if (name.equals("endlocal")) {
                    // The sign already lives in dc, so only the magnitude is kept.
                    name = "case when endlocal<0 then -1*endlocal else endlocal end as endlocal";
                }
                list.add(name);
            } else {
                DataType dataType = field.getDataType();
                if ((dataType instanceof LongType)) {
                    list.add("0L " + name);
                } else if ((dataType instanceof IntegerType)) {
                    // basecurrency is filled with the base currency id instead of zero.
                    if ("basecurrency".equals(name)) {
                        list.add(currLocal + " " + name);
                    } else {
                        list.add("0 " + name);
                    }
                } else if ((dataType instanceof BigDecimalType)) {
                    list.add("0.0 " + name);
                } else if ((dataType instanceof StringType)) {
                    list.add("'' " + name);
                } else if ((dataType instanceof BooleanType)) {
                    list.add("false " + name);
                } else if ((dataType instanceof TimestampType)) {
                    list.add("null " + name);
                }
            }
        }
        ds = ds.select(list.toArray(new String[0]));
        return ds;
    }
}
