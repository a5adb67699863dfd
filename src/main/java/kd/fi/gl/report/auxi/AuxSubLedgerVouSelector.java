package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.subledger.SubLedgerVouFunction;
import kd.fi.gl.report.subledger.SubLedgerVouSelector;

/**
 * Voucher source of the auxiliary sub-ledger: the sub-ledger's voucher entries of the accounts
 * carrying the chosen assist dimensions (the parent selector keeps those) whose assist group is
 * one of the chosen ones; each row also gets its org and the assist values of its group.
 */
public class AuxSubLedgerVouSelector extends SubLedgerVouSelector {

    /**
     * @param assistValueMap assist group id to its assist values, in the order of the assist
     *                       columns; group 0 (none) maps to [0]
     */
    public AuxSubLedgerVouSelector(AuxSubLedgerReportQuery reportQuery, QFilter voucherFilter,
                                   Map<Long, List<Object>> assistValueMap) {
        super(reportQuery, voucherFilter);
        // Copied into a list because Arrays.asList is fixed-size and the extra filter must be
        // appended.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(qFilters));
        // Filters on the entry's assist group, so only entries of the chosen groups reach getData
        // and the lookup there finds a value list.
        filters.add(new QFilter("entries.assgrp", "in", assistValueMap.keySet()));
        qFilters = filters.toArray(new QFilter[0]);
        setOutPutFunction(new AuxSubLedgerVouFunction(this, assistValueMap));
    }

    /**
     * The sub-ledger's voucher row plus org and assist values.
     */
    private static class AuxSubLedgerVouFunction extends SubLedgerVouFunction {

        private final Map<Long, List<Object>> assistValueMap;

        AuxSubLedgerVouFunction(AuxSubLedgerVouSelector selector, Map<Long, List<Object>> assistValueMap) {
            super(selector);
            this.assistValueMap = assistValueMap;
        }

        @Override
        protected Object[] getData(Row row) {
            Object[] result = super.getData(row);
            AuxSubLedgerOutPutIndex index = (AuxSubLedgerOutPutIndex) opIndex;
            result[index.getOrgIndex()] = row.get(selector.getOrgIndex());
            List<Object> values = assistValueMap.get(row.getLong(selector.getAssgrpIndex()));
            int[] valueIndexes = index.getAssistValIndexes();
            // Each value list must hold at least one value per assist column; the values are
            // placed in column order.
            for (int i = 0; i < valueIndexes.length; i++) {
                result[valueIndexes[i]] = values.get(i);
            }
            return result;
        }
    }
}
