/*
 * Gives the voucher type entity's name through one shared, unmodifiable instance.
 */
package kd.fi.gl.model.schema;

/**
 * The voucher type entity.
 */
public class VoucherTypeSchema {

    public static final VoucherTypeSchema INSTANCE = new VoucherTypeSchema();

    public final String entity = "gl_vouchertype";

    private VoucherTypeSchema() {
    }
}
