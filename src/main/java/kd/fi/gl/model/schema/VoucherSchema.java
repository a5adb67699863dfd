package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.property.Prop;

/**
 * Properties of the voucher entity ({@code gl_voucher}) read by field path.
 */
public class VoucherSchema {

    /**
     * One shared instance; the constructor is private.
     */
    public static final VoucherSchema instance = new VoucherSchema();

    public final String entity = "gl_voucher";
    /**
     * Entry fields are reached through the voucher's entries collection, so each path starts with
     * "entries.".
     */
    public final Prop creditLocal = new Prop(entity, "entries.creditlocal");
    public final Prop debitLocal = new Prop(entity, "entries.debitlocal");
    public final Prop assgrp = new Prop(entity, "entries.assgrp");

    private VoucherSchema() {
    }
}
