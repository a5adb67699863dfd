package kd.fi.gl.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The parsed filter of the GL ledgers: org, book, currency mode and display switches.
 */
public class QueryParamRpt implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Currency filter value: amounts in the book's base currency only. */
    private static final String BASE_CURRENCY = "basecurrency";

    /** Currency filter value: every currency. */
    private static final String ALL_CURRENCY = "allcurrency";

    private final long porg;
    private final long bookType;
    private final String currency;
    private final long curLocal;
    private final boolean showQty;

    /**
     * Reads the filter's org, book type, currency ("basecurrency", "allcurrency" or a currency id)
     * and switches; the base currency is the one of the org's book of that type.
     */
    public QueryParamRpt(FilterInfo filter) {
        this.porg = filter.getLong("org");
        this.bookType = filter.getLong("booktype");
        this.currency = filter.getString("currency");
        this.showQty = filter.getBoolean("showqty");
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency",
                new QFilter[] {new QFilter("org", "=", porg), new QFilter("booktype", "=", bookType)});
        this.curLocal = book == null ? 0L : book.getLong("basecurrency");
    }

    /**
     * Whether amounts are shown in the base currency only.
     */
    public boolean isSynCurrency() {
        return currency == null || BASE_CURRENCY.equals(currency);
    }

    public boolean isAllCurrency() {
        return ALL_CURRENCY.equals(currency);
    }

    /**
     * The chosen currency: the base currency in base-currency mode, 0 when all currencies are
     * chosen, else the chosen currency's id.
     */
    public Long getCurrency() {
        if (isSynCurrency()) {
            return curLocal;
        }
        return isAllCurrency() ? 0L : Long.valueOf(currency);
    }

    /**
     * The book's base currency.
     */
    public long getCurLocal() {
        return curLocal;
    }

    public boolean isShowQty() {
        return showQty;
    }
}
