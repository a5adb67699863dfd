package kd.fi.gl.report.subledger.export.cms;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.IColumnManager;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Base of the sub-ledger export column managers: each adds its fields to the export row, its
 * selectors to the voucher, opening-balance and year-balance sources, its sort and group
 * dimensions, and fills its fields of a row from a source row.
 */
public abstract class SubLedgerColumnManager implements IColumnManager {

    /**
     * The export run this manager belongs to (the context current when it is created).
     */
    protected final SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();

    @Override
    public abstract List<Field> getFields();

    /**
     * Adds this manager's sort and group dimensions to the list.
     */
    public abstract void addDimensionFields(List<String> dimensions);

    /**
     * Whether the filter asks for this manager's columns.
     */
    public abstract boolean enable(FilterInfo filterInfo);

    /**
     * "path alias" selectors of the voucher source; none here (a new set the subclasses add to).
     */
    public Set<String> getVoucherSelectors() {
        // A new set on every call, so a subclass or caller can add to it without touching anyone
        // else's.
        return new HashSet<>();
    }

    /**
     * Selectors of the opening-balance source; none here.
     */
    public Set<String> getBeginBalSelectors() {
        return new HashSet<>();
    }

    /**
     * Selectors of the year-balance source; none here.
     */
    public Set<String> getYearBalSelectors() {
        return new HashSet<>();
    }

    /**
     * The fill hooks do nothing by default, so a subclass overrides only the row types it has
     * fields for.
     */
    protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
    }

    protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
    }

    protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
    }

    /**
     * Fills this manager's fields of the row from a source row by the source's "rowtype": "1"
     * opening balance, "2" voucher entry, "5" year balance; other types are left alone.
     */
    public void fillRow(Row sourceRow, SubLedgerRow newRowToFill) {
        // The row type is compared as text. Null, or any type other than "1", "2" or "5", matches
        // no branch and leaves the row unchanged.
        String rowType = sourceRow.getString("rowtype");
        if ("1".equals(rowType)) {
            fillBeginBalanceRow(sourceRow, newRowToFill);
        } else if ("2".equals(rowType)) {
            fillVoucherRow(sourceRow, newRowToFill);
        } else if ("5".equals(rowType)) {
            fillYearBalanceRow(sourceRow, newRowToFill);
        }
    }
}
