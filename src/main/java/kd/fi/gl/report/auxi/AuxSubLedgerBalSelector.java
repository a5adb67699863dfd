package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.subledger.SubLedgerBalFunction;
import kd.fi.gl.report.subledger.SubLedgerBalSelector;

/**
 * Opening-balance source of the auxiliary sub-ledger: the sub-ledger's balance records whose
 * assist group is one of the chosen ones; each opening row also gets its org and the assist
 * values of its group.
 */
public class AuxSubLedgerBalSelector extends SubLedgerBalSelector {

    /**
     * @param assistValueMap assist group id to its assist values, in the order of the assist
     *                       columns; group 0 (none) maps to [0]
     */
    public AuxSubLedgerBalSelector(AuxSubLedgerReportQuery reportQuery, Map<Long, List<Object>> assistValueMap) {
        super(reportQuery);
        // The parent's filters are copied into a list because Arrays.asList gives a fixed-size
        // list that cannot take the extra filter.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(qFilters));
        // Keeps only the groups present in the map, so the lookup in getData finds a value list
        // for each row.
        filters.add(new QFilter("assgrp", "in", assistValueMap.keySet()));
        qFilters = filters.toArray(new QFilter[0]);
        outPutFunction = new AuxSubLedgerBalFunction(assistValueMap);
    }

    /**
     * The sub-ledger's opening row plus org and assist values.
     */
    private class AuxSubLedgerBalFunction extends SubLedgerBalFunction {

        private final Map<Long, List<Object>> assistValueMap;

        AuxSubLedgerBalFunction(Map<Long, List<Object>> assistValueMap) {
            super(AuxSubLedgerBalSelector.this);
            this.assistValueMap = assistValueMap;
        }

        @Override
        protected Object[] getData(Row row) {
            Object[] result = super.getData(row);
            AuxSubLedgerOutPutIndex index = (AuxSubLedgerOutPutIndex) opIndex;
            result[index.getOrgIndex()] = row.get(AuxSubLedgerBalSelector.this.orgIndex);
            List<Object> values = assistValueMap.get(row.getLong(AuxSubLedgerBalSelector.this.assgrpIndex));
            // Each group's value list must hold at least one value per assist column; the i-th
            // value goes to the i-th assist column.
            int[] valueIndexes = index.getAssistValIndexes();
            for (int i = 0; i < valueIndexes.length; i++) {
                result[valueIndexes[i]] = values.get(i);
            }
            return result;
        }
    }
}
