package kd.fi.gl.report.assistbalance.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.fi.gl.util.FastKey;

/**
 * A group of balance rows of one kind (account, currency, org, measure unit, total, or a node of
 * the assist tree): the first row's key as sample, the summed amounts, the subtotals nested under
 * it and, in the assist tree, its tree node and parent.
 */
public class AssistBalanceSubtotal {

    private final SubtotalType type;
    private final AssistBalanceKey sampleBalanceKey;
    private final AssistSubtotalKey subtotalKey;
    private final List<BalanceRow> detailRows = new ArrayList<>(4);
    private AssistBalanceAmountRow amount;
    /**
     * Immutable empty default, so collect works on a subtotal that never got nested subtotals.
     */
    private List<AssistBalanceSubtotal> nestSubtotals = Collections.emptyList();
    private AssistTreeCategoryVO assistTreeCategoryVO;
    private AssistBalanceSubtotal parentPoint;

    public AssistBalanceSubtotal(SubtotalType type, AssistBalanceKey sampleKey, FastKey groupKey) {
        this.type = type;
        this.sampleBalanceKey = sampleKey;
        this.subtotalKey = new AssistSubtotalKey(type, groupKey);
    }

    /**
     * Adds the row to the group: keeps it among the detail rows and adds its amounts to the
     * subtotal's own (a copy, so the row is not changed); original-currency amounts are not added
     * when isSkipOriginCur.
     */
    public void accept(BalanceRow row, boolean isSkipOriginCur) {
        detailRows.add(row);
        // The first row's amount is cloned and zeroed so the subtotal gets the same amount shape
        // without changing that row; then every row, the first included, is merged in. Rows of 100
        // and 50 give 0 + 100 + 50 = 150. Before any accept the amount stays null.
        if (amount == null) {
            try {
                amount = row.getAmount().clone();
            } catch (CloneNotSupportedException e) {
                // Amount rows are expected to be cloneable; a failure surfaces as an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
            amount.resetToZero();
        }
        amount.merge(row.getAmount(), isSkipOriginCur);
    }

    public SubtotalType getType() {
        return type;
    }

    public AssistBalanceKey getSampleBalanceKey() {
        return sampleBalanceKey;
    }

    public AssistBalanceAmountRow getAmount() {
        return amount;
    }

    public List<BalanceRow> getDetailRows() {
        return detailRows;
    }

    /**
     * Drops the rows only; the summed amount is kept.
     */
    public void clearDetailRows() {
        detailRows.clear();
    }

    /**
     * The list is kept as given, not copied.
     */
    public void setNestSubtotals(List<AssistBalanceSubtotal> nestSubtotals) {
        this.nestSubtotals = nestSubtotals;
    }

    /**
     * This subtotal followed by its nested subtotals, each followed by its own, in order.
     */
    public List<AssistBalanceSubtotal> collect() {
        // Pre-order: a parent always comes before its nested subtotals.
        List<AssistBalanceSubtotal> all = new ArrayList<>();
        all.add(this);
        for (AssistBalanceSubtotal nested : nestSubtotals) {
            all.addAll(nested.collect());
        }
        return all;
    }

    /** The number of report rows this subtotal gives: itself and all nested subtotals. */
    public int estimateTargetRowCount() {
        // Builds the whole list on each call, so the cost grows with the number of nested
        // subtotals.
        return collect().size();
    }

    /** The node of the assist tree this subtotal shows, or null outside the tree. */
    public AssistTreeCategoryVO getAssistTreeCategoryVO() {
        return assistTreeCategoryVO;
    }

    public void setAssistTreeCategoryVO(AssistTreeCategoryVO assistTreeCategoryVO) {
        this.assistTreeCategoryVO = assistTreeCategoryVO;
    }

    /** The subtotal of the parent node in the assist tree, or null. */
    public AssistBalanceSubtotal getParentPoint() {
        return parentPoint;
    }

    public void setParentPoint(AssistBalanceSubtotal parentPoint) {
        this.parentPoint = parentPoint;
    }

    @Override
    public String toString() {
        return subtotalKey + "=" + amount;
    }
}
