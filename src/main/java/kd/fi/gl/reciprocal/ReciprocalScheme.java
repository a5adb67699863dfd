package kd.fi.gl.reciprocal;

import java.util.Date;
import java.util.Set;

/**
 * One reciprocal (current-account) write-off scheme of an org: the account whose debit and
 * credit items are written off against each other, whether assist groups are kept apart, the
 * currency queried, and the query conditions the report fills in before the write-off is
 * simulated.
 */
public class ReciprocalScheme {

    /**
     * The account's master id, not a version id.
     */
    private final long accountId;
    private final boolean byAssgrp;
    /**
     * 0 and null both mean every currency, so callers must test for both.
     */
    private final Long currencyId;
    /**
     * Stays 0 until the report sets it.
     */
    private long bookType;
    private Long accountTableId;
    private long periodType;
    /**
     * Null until set.
     */
    private Set<Long> childOrgs;
    /**
     * Null until set; an unset cut-off leaves no date limit from this field.
     */
    private Date bookedDate;
    private boolean showByamount;

    /**
     * @param accountId  the account's master id
     * @param byAssgrp   whether only items of the same assist group write each other off
     * @param currencyId the currency of the items; 0 or null for every currency
     */
    public ReciprocalScheme(long accountId, boolean byAssgrp, Long currencyId) {
        // Only account, assist-group rule and currency are fixed here. The query conditions are
        // filled in by the setters before the write-off is simulated.
        this.accountId = accountId;
        this.byAssgrp = byAssgrp;
        this.currencyId = currencyId;
    }

    public long getAccountId() {
        return accountId;
    }

    public boolean isByAssgrp() {
        return byAssgrp;
    }

    /**
     * May be null or 0, and both mean every currency.
     */
    public Long getCurrencyId() {
        return currencyId;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public void setPeriodType(long periodType) {
        this.periodType = periodType;
    }

    /** The orgs whose items are written off (each org on its own). */
    public Set<Long> getChildOrgs() {
        // Each org's items are written off separately and never against another org's items.
        return childOrgs;
    }

    public void setChildOrgs(Set<Long> childOrgs) {
        this.childOrgs = childOrgs;
    }

    /** The cut-off: items booked after it are left out. */
    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    /**
     * Whether items are written off by amount, oldest first, across business numbers; otherwise
     * only items of the same business number write each other off.
     */
    public boolean isShowByamount() {
        // False by default, so unless set, only items sharing a business number write each other
        // off.
        return showByamount;
    }

    public void setShowByamount(boolean showByamount) {
        this.showByamount = showByamount;
    }
}
