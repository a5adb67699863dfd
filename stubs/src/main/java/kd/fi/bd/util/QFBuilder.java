// Stand-in for the finance base module's filter list builder (kd.fi.bd.util).
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects QFilters that all apply.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder(String property, String compareOp, Object value) {
        add(property, compareOp, value);
    }

    public QFBuilder add(String property, String compareOp, Object value) {
        filters.add(new QFilter(property, compareOp, value));
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }
}
