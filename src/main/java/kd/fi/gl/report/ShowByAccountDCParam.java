package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

/**
 * What {@link ReportUtils#showRowDataByActDC} re-sides: the org whose parameter decides, the
 * account table, the account column, the amount kinds and the debit/credit balance pairs.
 */
public class ShowByAccountDCParam {

    private final Long orgId;
    private final long accountTableId;
    /**
     * This must be set before showRowDataByActDC runs, which parses it as an int index.
     */
    private String accountField;
    /**
     * Each suffix is appended to both names of a pair. With the pair ("enddebit", "endcredit") and
     * "local", the fields are enddebitlocal and endcreditlocal.
     */
    private List<String> amountTypes = new ArrayList<>();
    /**
     * Each entry is {debit field, credit field}, in that order.
     */
    private final List<String[]> balFields = new ArrayList<>();

    public ShowByAccountDCParam(Long orgId, long accountTableId) {
        this.orgId = orgId;
        this.accountTableId = accountTableId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    /** The index, as text, of the account column in the rows. */
    public String getAccountField() {
        return accountField;
    }

    public void setAccountField(String accountField) {
        this.accountField = accountField;
    }

    /** The amount suffixes present: local, for, qty, rpt. */
    public List<String> getAmountTypes() {
        return amountTypes;
    }

    public void setAmountTypes(List<String> amountTypes) {
        // The given list is kept, not copied, so later changes to it show through.
        this.amountTypes = amountTypes;
    }

    /** The debit/credit balance pairs, without amount suffix. */
    public List<String[]> getBalFields() {
        return balFields;
    }

    public void addBalField(String debitField, String creditField) {
        balFields.add(new String[] {debitField, creditField});
    }
}
