package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.SumSchema;

/**
 * Collects the rows of a cash-flow query. Item rows (cfitem, [orgid], [assgrp], amount,
 * yearamount; org and assist group only when shown) are summed per item, org and assist group;
 * the cash, bank and cash-equivalent accounts' rows (beginlocal, endlocal, yearlocal, iscash,
 * isbank, iscasheq) are summed per kind of account in {@link #getAccountSumSchema()}.
 */
public class CashFlowCollector implements ICollector {

    private static final String[] ITEM_GROUP = {"cfitem", "orgid", "assgrp"};
    private static final String[] ACCOUNT_GROUP = {"iscash", "isbank", "iscasheq"};
    private static final String[] ACCOUNT_SUM = {"beginlocal", "endlocal", "yearlocal"};

    private final CashFlowAccountQuery accountQuery;
    private final Map<Object, TreeNode> cfItemIdMap;
    private final CollectorParam collectorParam;
    private final DataSchema itemSchema;
    private final RowMeta accountRowMeta;
    private final SumSchema accountSumSchema;

    public CashFlowCollector(CashFlowQueryParam param) {
        this.accountQuery = new CashFlowAccountQuery(param);
        this.cfItemIdMap = loadCashFlowItems();
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("cfitem", DataType.LongType));
        if (param.isShowOrg()) {
            fields.add(new Field("orgid", DataType.LongType));
        }
        if (param.isShowAssist()) {
            fields.add(new Field("assgrp", DataType.LongType));
        }
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("yearamount", DataType.BigDecimalType));
        // Field order is cfitem, then orgid and assgrp when shown, then amount and yearamount;
        // finish relies on the key fields coming first.
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        this.collectorParam = new CollectorParam(param, rowMeta);
        this.itemSchema = DataSchema.getDataSchema(ITEM_GROUP, new String[] {"amount", "yearamount"}, rowMeta);
        this.accountRowMeta = new RowMeta(new Field[] {new Field("beginlocal", DataType.BigDecimalType),
            new Field("endlocal", DataType.BigDecimalType), new Field("yearlocal", DataType.BigDecimalType),
            new Field("iscash", DataType.BooleanType), new Field("isbank", DataType.BooleanType),
            new Field("iscasheq", DataType.BooleanType)});
        // Grouped by the three flags, so each combination of cash, bank and cash-equivalent gets
        // one summed row.
        this.accountSumSchema = new SumSchema(DataSchema.getDataSchema(ACCOUNT_GROUP, ACCOUNT_SUM, accountRowMeta),
                null, null);
    }

    /**
     * Every cash-flow item by id, with its master id and whether it is the profit item.
     */
    private static Map<Object, TreeNode> loadCashFlowItems() {
        Map<Object, TreeNode> items = new HashMap<>(16);
        // No filter: every cash-flow item is loaded, whatever the org or book.
        try (DataSet ds = QueryServiceHelper.queryDataSet(CashFlowCollector.class.getName(), "gl_cashflowitem",
                "id, masterid, isprefit", null, null)) {
            for (Row row : ds) {
                TreeNode node = new TreeNode(row.getLong("id"));
                node.setMasterId(row.getLong("masterid"));
                node.setPropValue("isprefit", Boolean.TRUE.equals(row.getBoolean("isprefit")));
                items.put(node.getId(), node);
            }
        }
        return items;
    }

    /**
     * Feeds every row of the source to the function, which hands its output rows to this collector.
     */
    void collect(DataSet source, OutPutFunction function) {
        // The source is closed when the loop ends, also when a function throws.
        try (DataSet ds = source) {
            for (Row row : ds) {
                function.output(row, this);
            }
        }
    }

    @Override
    public void collect(Object[] row) {
        // Only item rows arrive here; the account rows go through getAccountSumSchema.
        itemSchema.outPutData(row);
    }

    /**
     * The collected rows: the items that have an amount, by item, org and assist group, then one row
     * per kind of cash account. The fields are the item fields followed by those of the accounts.
     */
    DataSet finish() {
        RowMeta itemMeta = collectorParam.getRowMeta();
        List<Field> fields = new ArrayList<>(Arrays.asList(itemMeta.getFields()));
        fields.addAll(Arrays.asList(accountRowMeta.getFields()));
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        // Where the account fields start in the combined row.
        int itemCount = itemMeta.getFieldCount();
        int amount = itemMeta.getFieldIndex("amount");
        int yearAmount = itemMeta.getFieldIndex("yearamount");
        List<Object[]> items = new ArrayList<>();
        for (Object[] row : itemSchema.getRows()) {
            // A row is dropped only when both amount and year amount are null or zero; account
            // rows are kept regardless.
            if (!isZero(row[amount]) || !isZero(row[yearAmount])) {
                items.add(row);
            }
        }
        // The index of amount equals the number of key fields before it: with org shown and assist
        // hidden it is 2, so item then org are compared.
        items.sort((a, b) -> compareKeys(a, b, amount));
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(meta);
        for (Object[] row : items) {
            // copyOf pads the item row with nulls for the account fields.
            builder.append(Arrays.copyOf(row, meta.getFieldCount()));
        }
        for (Object[] row : accountSumSchema.getLeafDataSchema().getRows()) {
            Object[] out = new Object[meta.getFieldCount()];
            // Account rows fill the fields after the item ones, with the item fields left null.
            System.arraycopy(row, 0, out, itemCount, row.length);
            builder.append(out);
        }
        return builder.build();
    }

    /**
     * Orders rows by their leading key fields (item, org, assist group), empty keys first.
     */
    private static int compareKeys(Object[] a, Object[] b, int keyCount) {
        for (int i = 0; i < keyCount; i++) {
            // A null key compares as 0; keys must be Long, or the cast throws.
            int c = Long.compare(a[i] == null ? 0L : (Long) a[i], b[i] == null ? 0L : (Long) b[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static boolean isZero(Object value) {
        return value == null || ((BigDecimal) value).signum() == 0;
    }

    /** Accounts by id (the voucher entries' account), with pltype and the cash flags. */
    public Map<Object, TreeNode> getAccIdMap() {
        return accountQuery.getIdMap();
    }

    /** Accounts by master id (the balances' account), with pltype and the cash flags. */
    Map<Object, TreeNode> getAccMasterIdMap() {
        return accountQuery.getMasterIdMap();
    }

    /** Receives the cash, bank and cash-equivalent accounts' rows. */
    public SumSchema getAccountSumSchema() {
        return accountSumSchema;
    }

    RowMeta getAccountRowMeta() {
        return accountRowMeta;
    }

    Map<Object, TreeNode> getCfItemIdMap() {
        return cfItemIdMap;
    }

    CollectorParam getCollectorParam() {
        return collectorParam;
    }
}
