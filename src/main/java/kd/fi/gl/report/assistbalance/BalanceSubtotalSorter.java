package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.report.assistbalance.model.AssistBalanceSubtotal;

/**
 * Orders subtotals by their assist values' numbers, dimension by dimension, then by account
 * number and, when amounts are grouped per currency, by currency.
 */
public class BalanceSubtotalSorter {

    private final List<Map<Long, String>> assistNumbers;

    /**
     * @param assistNumbers per dimension, in filter order, the numbers of its base-data values by
     *                      id (empty for text dimensions, whose values sort as they are)
     */
    public BalanceSubtotalSorter(List<Map<Long, String>> assistNumbers) {
        this.assistNumbers = assistNumbers;
    }

    /**
     * The subtotals in report order; values without a number come last.
     */
    public List<AssistBalanceSubtotal> executeForFlat(List<AssistBalanceSubtotal> subtotals, boolean groupByCurrency) {
        // Starts from an all-equal comparator so the chain can be built in a loop, dimension by
        // dimension in filter order.
        Comparator<AssistBalanceKey> order = (x, y) -> 0;
        for (int i = 0; i < assistNumbers.size(); i++) {
            final int index = i;
            // Keys with no value in a dimension, or a value without a number, sort after all
            // others there.
            order = order.thenComparing(x -> sortText(index, x), Comparator.nullsLast(Comparator.naturalOrder()));
        }
        // Every key's account must be known to AssistBalanceContext, or this lookup fails.
        order = order.thenComparing(x -> AssistBalanceContext.getAccountVOById(x.getAccountId()).getNumber());
        if (groupByCurrency) {
            order = order.thenComparing(AssistBalanceKey::getCurrencyId, Comparator.nullsLast(Comparator.naturalOrder()));
        }
        // A copy is sorted, leaving the input list unchanged; the sort is stable, so equal keys
        // keep their input order.
        List<AssistBalanceSubtotal> sorted = new ArrayList<>(subtotals);
        sorted.sort(Comparator.comparing(AssistBalanceSubtotal::getSampleBalanceKey, order));
        return sorted;
    }

    /**
     * The text a key sorts by in a dimension: the value's number, or the value itself when the
     * dimension has no numbers; null when the key has no value there.
     */
    String sortText(int index, AssistBalanceKey key) {
        Object value = key.getAssistValues().get(index);
        if (value == null) {
            return null;
        }
        Map<Long, String> numbers = assistNumbers.get(index);
        // An empty map marks a text dimension; a value missing from a non-empty map gives null and
        // sorts last.
        return numbers.isEmpty() ? value.toString() : numbers.get(value);
    }
}
