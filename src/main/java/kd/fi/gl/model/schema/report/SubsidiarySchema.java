package kd.fi.gl.model.schema.report;

import kd.fi.bd.model.schema.property.Prop;

/**
 * The context keys the subsidiary ledger's detail batch leaves for its total batch.
 */
public class SubsidiarySchema {

    /**
     * One shared instance, so the detail and total batches name the same keys.
     */
    public static final SubsidiarySchema schema = new SubsidiarySchema();

    /**
     * Every key belongs to the subsidiary ledger entity.
     */
    private static final String OWNER = "gl_rpt_subsidiary";

    /** The voucher filters, serialised (String). */
    public final Prop Key_vchFilterStr = new Prop(OWNER, "vchFilterStr");
    /** The cache id of the opening balance rows (String). */
    public final Prop Key_beginBalanceCacheID = new Prop(OWNER, "beginBalanceCacheID");
    /** The book's base currency (Long). */
    public final Prop Key_baseCurrencyID = new Prop(OWNER, "baseCurrencyID");
    /** The assist dimension columns shown (List of String). */
    public final Prop Key_assTypeSel = new Prop(OWNER, "assTypeSel");
    /** The amount fields the totals sum (String[]). */
    public final Prop Key_sumBy = new Prop(OWNER, "sumBy");
    /** The assist group ids queried (Set of Long). */
    public final Prop Key_hgIDs = new Prop(OWNER, "hgIDs");
    /** Whether the report is being exported (Boolean). */
    public final Prop Key_isExport = new Prop(OWNER, "isExport");

    private SubsidiarySchema() {
    }
}
