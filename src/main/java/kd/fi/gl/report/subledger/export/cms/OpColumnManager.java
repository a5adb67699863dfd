/*
 * Adds opposite-account columns (account id, "number name" text and assist group) and a worker
 * that expands each voucher row into one row per opposite entry of the same voucher. The column
 * manager contributes fields and no dimensions. OpVoucherWorker.process queries the vouchers
 * behind the rows of type "2" and indexes their entries by voucher id and entry id. It then asks
 * each voucher for the entries opposite the row's own entry. Each copy gets that entry's account,
 * assist group and local amounts. When foreign columns exist, each copy also gets a share of the
 * row's foreign amount, in proportion to local amounts, with the last entry taking the remainder.
 * The column and the worker are both gated by showOpAccount.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.subledger.SubLedgerCollector.VoucherEntity;
import kd.fi.gl.report.subledger.SubLedgerCollector.VoucherEntry;
import kd.fi.gl.report.subledger.export.AbstractWorker;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

public class OpColumnManager extends SubLedgerColumnManager {

	@Override
	public List<Field> getFields() {
		List<Field> res = new LinkedList<>();
		res.add(new Field("opaccount", DataType.LongType));
		res.add(new Field("opacctname", DataType.StringType));
		res.add(new Field("opassgrp", DataType.LongType));
		return res;
	}

	@Override
	public void addDimensionFields(List<String> dimensions) {
	}


    @Override
    public boolean enable(FilterInfo filterInfo) {
        return SubLedgerQueryContext.getCurrent().getStateChart().showOpAccount();
    }



    public static class OpVoucherWorker extends AbstractWorker<SubLedgerRow, SubLedgerRow> {

        /**
         * Filled in process: the first map goes from voucher id to its grouped entries, the second
         * from entry id to the entry. Together they let a row's own entry be found and its voucher
         * asked for the opposite entries.
         */
        private final Map<Long, VoucherEntity> vchIDIndexMap = new HashMap<>();
        private final Map<Long, VoucherEntry> entryIDIndexMap = new HashMap<>();

        /**
         * The context and the column indexes are captured when the worker is constructed, so a
         * current query context with its row meta must exist at that point.
         */
        private final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();
        private final RowMeta rowMeta = context.getRowMeta();
        private final int dcIndex = rowMeta.getFieldIndex("dc");
        /**
         * The false flag is used for columns that may be absent. The foreign indexes are compared
         * with -1 below to detect a missing column.
         */
        private final int opAccountNameIndex = rowMeta.getFieldIndex("opacctname", false);
        private final int opAccountIndex = rowMeta.getFieldIndex("opaccount", false);
        private final int opAssgrpIndex = rowMeta.getFieldIndex("opassgrp", false);

        private final int creditLocalIndex = rowMeta.getFieldIndex("creditlocal");
        private final int debitLocalIndex = rowMeta.getFieldIndex("debitlocal");
        private final int creditForIndex = rowMeta.getFieldIndex("creditfor", false);
        private final int debitForIndex = rowMeta.getFieldIndex("debitfor", false);

        @Override
        public List<SubLedgerRow> process(List<SubLedgerRow> dataEntry) {
            super.process(dataEntry);

            // Only rows with rowtype "2" are expanded; their voucher ids limit the query to the
            // vouchers actually shown.
            List<Long> vchIDs = dataEntry.stream().filter(row -> "2".equals(row.getString("rowtype")))
                    .map(row -> row.getLong("voucherid")).collect(Collectors.toList());

            // index the entries of the queried vouchers by voucher id and entry id
            try (DataSet vouSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "gl_voucher", "id,entries.account.masterid,entries.seq,entries.assgrp,entries.entrydc,entries.debitlocal,entries.creditlocal,entries.id fentryid",
                    new QFilter("id", "in", vchIDs).toArray(), null)) {
                // Columns are read by position (0 id, 1 account master id, 2 seq, 3 assist group,
                // 4 direction, 5 debit local, 6 credit local), and the entry id by its alias.
                // Reordering the select list would shift these reads.
                for (Row row : vouSet) {
                    Long vouId = row.getLong(0);
                    Long accId = row.getLong(1);
                    Integer seq = row.getInteger(2);
                    Long assgrpId = row.getLong(3);
                    String dc = row.getString(4);
                    Long entryID = row.getLong("fentryid");
                    // The stored value is signed debit minus credit: for example, debit 100 gives
                    // 100, and credit 30 gives -30.
                    BigDecimal value = row.getBigDecimal(5).subtract(row.getBigDecimal(6));
                    VoucherEntry entry = new VoucherEntry(seq, accId, assgrpId, dc, value);

                    // computeIfAbsent keeps one VoucherEntity per voucher id, so all of a
                    // voucher's entries gather in the same entity.
                    vchIDIndexMap.computeIfAbsent(vouId, k -> new VoucherEntity(vouId)).add(entry);
                    entryIDIndexMap.put(entryID, entry);
                }
            }

            List<SubLedgerRow> res = new LinkedList<>();
            dataEntry.forEach(row -> {
                // Rows of any other type pass through unchanged and keep their place in the output
                // order.
                if (!"2".equals(row.getString("rowtype"))) {
                    res.add(row);
                    return;
                }
                Long vchID = row.getLong("voucherid");
                Long vchEntryID = row.getLong("fentryid");
                VoucherEntity voucherEntity = vchIDIndexMap.get(vchID);
                VoucherEntry vchEntry = entryIDIndexMap.get(vchEntryID);
                // The row's fentryid picks its own entry, and the voucher entity returns the
                // entries on the opposite side of it.
                List<VoucherEntry> opAccountList = voucherEntity.getOpAccountList(vchEntry);
                // Sorting by seq fixes which entry is last, the one that absorbs the rounding
                // remainder. The sort changes the returned list in place.
                opAccountList.sort(Comparator.comparingInt(VoucherEntry::getSeq));

                // The list must be non-empty here, since the last element is read before the loop.
                VoucherEntry lastEntry = opAccountList.get(opAccountList.size() - 1);
                BigDecimal forAmountSummary = BigDecimal.ZERO;
                for (VoucherEntry opAccountEntry : opAccountList) {
                    boolean isLastOne = lastEntry.equals(opAccountEntry);

                    // Each opposite entry gets its own copy of the original row, so one voucher
                    // row becomes as many rows as there are opposite entries.
                    SubLedgerRow opAccountRow = row.copy();
                    // Account number and name are looked up under the first organisation in the
                    // context and joined with a space.
                    Long orgID = context.getOrgIDs()[0];
                    Long acctMID = opAccountEntry.getAccountId();
                    opAccountRow.setValue(opAccountIndex, acctMID);
                    opAccountRow.setValue(opAccountNameIndex,
                            context.getAccountNumberFromCache(orgID, acctMID) + " "
                                    + context.getAccountNameFromCache(orgID, acctMID));
                    opAccountRow.setValue(opAssgrpIndex, opAccountEntry.getAssgrpId());
                    opAccountRow.setValue(creditLocalIndex, opAccountEntry.getOpCreditLocal());
                    opAccountRow.setValue(debitLocalIndex, opAccountEntry.getOpDebitLocal());

                    // The foreign split runs only when both foreign columns are present in the row
                    // meta.
                    if (creditForIndex != -1 && debitForIndex != -1) {
                        if ("1".equals(row.get("dc"))) {
                            // the last opposite entry takes the remainder of the foreign amount
                            BigDecimal forAmount = row.getBigDecimal("debitfor");
                            BigDecimal opFor = null;
                            // Example: foreign 100.00, row local 700, opposite locals 300 and 400.
                            // The first share is 100.00 × 300 / 700 = 42.857, rounded to 42.86;
                            // the last entry takes 100.00 − 42.86 = 57.14.
                            if (isLastOne) {
                                opFor = forAmount.subtract(forAmountSummary);
                            } else {
                                BigDecimal local = row.getBigDecimal("debitlocal");
                                BigDecimal opLocal = opAccountEntry.getOpDebitLocal();
                                // The share is the foreign amount times this entry's local amount
                                // over the row's local amount, rounded half up to the foreign
                                // amount's scale. A zero local amount gives a zero share, and the
                                // last entry then takes the whole foreign amount.
                                opFor = local.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                                        : forAmount.multiply(opLocal).divide(local, forAmount.scale(), RoundingMode.HALF_UP);
                                forAmountSummary = forAmountSummary.add(opFor);
                            }
                            opAccountRow.setValue(debitForIndex, opFor);
                            opAccountRow.setValue(creditForIndex, BigDecimal.ZERO);

                        } else {
                            // The credit side mirrors the debit side, using the credit foreign and
                            // local amounts and zeroing the debit foreign column.
                            BigDecimal forAmount = row.getBigDecimal("creditfor");
                            BigDecimal opFor = null;
                            if (isLastOne) {
                                opFor = forAmount.subtract(forAmountSummary);
                            } else {
                                BigDecimal local = row.getBigDecimal("creditlocal");
                                BigDecimal opLocal = opAccountEntry.getOpCreditLocal();
                                opFor = local.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                                        : forAmount.multiply(opLocal).divide(local, forAmount.scale(), RoundingMode.HALF_UP);
                                forAmountSummary = forAmountSummary.add(opFor);
                            }
                            opAccountRow.setValue(debitForIndex, BigDecimal.ZERO);
                            opAccountRow.setValue(creditForIndex, opFor);
                        }

                    }
                    res.add(opAccountRow);
                }
            });

            // The result can be longer than the input, because each voucher row is replaced by its
            // expanded copies.
            return res;
        }

        @Override
        public boolean isEnable() {
            return SubLedgerQueryContext.getCurrent().getStateChart().showOpAccount();
        }

    }

}
