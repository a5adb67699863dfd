package kd.fi.gl.accsys;

/**
 * One account book of an org (entity {@code gl_accountbook}).
 */
public class AccountBookInfo {

    private final Long orgId;
    private final Long bookTypeId;
    /**
     * Base currency and rate table are primitives; org, book type and start period may be null.
     */
    private final long baseCurrencyId;
    private final long exrateTableId;
    private final Long startPeriodId;

    /**
     * Package-private, so books are built from gl_accountbook rows within this package.
     */
    AccountBookInfo(Long orgId, Long bookTypeId, long baseCurrencyId, long exrateTableId, Long startPeriodId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.baseCurrencyId = baseCurrencyId;
        this.exrateTableId = exrateTableId;
        this.startPeriodId = startPeriodId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    /**
     * The book's base (local) currency.
     */
    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public long getExrateTableId() {
        return exrateTableId;
    }

    /**
     * The period the book was started in.
     */
    public Long getStartPeriodId() {
        return startPeriodId;
    }
}
