package kd.fi.gl.report.assistbalance;

import java.util.Optional;
import java.util.function.Function;

import kd.fi.gl.report.assistbalance.model.AssistBalanceKey;
import kd.fi.gl.util.FastKey;

/**
 * How balance rows are grouped into subtotals: the key of a row's group (none = no subtotals of
 * this kind) and whether original-currency amounts are left out of the sums.
 */
public class GroupOptions {

    private Function<AssistBalanceKey, FastKey> groupKeyFunc;
    private boolean skipOriginCur;

    public void setGroupKeyFunc(Function<AssistBalanceKey, FastKey> groupKeyFunc) {
        this.groupKeyFunc = groupKeyFunc;
    }

    /**
     * Empty when never set, meaning no subtotals of this kind.
     */
    public Optional<Function<AssistBalanceKey, FastKey>> getGroupKeyFunc() {
        return Optional.ofNullable(groupKeyFunc);
    }

    /**
     * Defaults to false: original-currency amounts are summed unless set.
     */
    public void setSkipOriginCur(boolean skipOriginCur) {
        this.skipOriginCur = skipOriginCur;
    }

    /** Whether original-currency amounts are not summed (they may be in different currencies). */
    public boolean isSkipOriginCur() {
        return skipOriginCur;
    }
}
