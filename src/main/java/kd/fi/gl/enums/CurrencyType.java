package kd.fi.gl.enums;

/**
 * The kind of amounts a block of a balance row holds: original currency, base (local) currency,
 * quantity or report currency.
 */
public enum CurrencyType {
    /**
     * Reordering these constants changes their ordinal() values and the order of values().
     */
    Origin, Local, Qty, Rpt
}
