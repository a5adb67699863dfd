package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.gl.report.subledger.SubLedgerCollector;

/**
 * Builds the auxiliary sub-ledger as the sub-ledger collector does, a ledger per org, assist
 * values, account and currency, and keeps the assist values its rows carry.
 */
public class AuxSubLedgerCollector extends SubLedgerCollector {

    /**
     * LinkedHashSet drops repeated values and keeps them in the order first collected.
     */
    private final List<Set<Object>> assistValues = new ArrayList<>();

    public AuxSubLedgerCollector(AuxSubLedgerReportQuery reportQuery) {
        // The parent constructor must already have set opIndex, as the assist column count is read
        // from it here.
        super(reportQuery);
        for (int i = 0; i < assistValueIndexes().length; i++) {
            assistValues.add(new LinkedHashSet<>());
        }
    }

    @Override
    public void collect(Object[] row) {
        // The parent collects first; the assist values are kept afterwards, for opening rows as
        // well.
        super.collect(row);
        keepAssistValues(row);
    }

    @Override
    public void collectBeginData(Object[] row) {
        super.collectBeginData(row);
        keepAssistValues(row);
    }

    private void keepAssistValues(Object[] row) {
        int[] indexes = assistValueIndexes();
        for (int i = 0; i < indexes.length; i++) {
            assistValues.get(i).add(row[indexes[i]]);
        }
    }

    private int[] assistValueIndexes() {
        return ((AuxSubLedgerOutPutIndex) opIndex).getAssistValIndexes();
    }

    /**
     * Per assist column (in the order of the assist columns), the distinct values of the rows
     * collected.
     */
    public List<Set<Object>> getAssistValues() {
        // The live list; it keeps growing while rows are collected.
        return assistValues;
    }
}
