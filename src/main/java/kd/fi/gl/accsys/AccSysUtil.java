package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Looks up the account books of the accounting system (one per org and book type).
 */
public class AccSysUtil {

    private static final String BOOK = "gl_accountbook";
    /**
     * Must list every field toInfo reads.
     */
    private static final String FIELDS = "id, org, booktype, basecurrency, exratetable, startperiod";

    private AccSysUtil() {
    }

    /**
     * The org's book of that book type.
     *
     * @throws KDBizException when the org has no such book
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        // The org and book type are meant to pick out at most one book.
        DynamicObject book = QueryServiceHelper.queryOne(BOOK, FIELDS,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)});
        if (book == null) {
            // The message shows the org id and the book type id as passed in.
            throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s没有账簿类型%2$s的账簿。",
                    "AccSysUtil_0", "fi-gl-report"), orgId, bookTypeId));
        }
        return toInfo(book);
    }

    /**
     * The books of that book type, one for each org that has one.
     */
    public static List<AccountBookInfo> getBookFromAccSys(Set<Long> orgIds, Long bookTypeId) {
        List<AccountBookInfo> books = new ArrayList<>();
        // Orgs without a book of that type are simply missing from the list; no error is raised.
        for (DynamicObject book : QueryServiceHelper.query(BOOK, FIELDS,
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("booktype", "=", bookTypeId)})) {
            books.add(toInfo(book));
        }
        return books;
    }

    /**
     * The org's main book: the first one set up for it (lowest id); null when it has none.
     */
    public static AccountBookInfo getDefaultBookFromAccSys(Long orgId) {
        // Sorted by id ascending, so the first row is the lowest id.
        DynamicObjectCollection books = QueryServiceHelper.query(BOOK, FIELDS,
                new QFilter[] {new QFilter("org", "=", orgId)}, "id");
        // An org without any book gives null here, whereas the single-book lookup throws.
        return books.isEmpty() ? null : toInfo(books.get(0));
    }

    private static AccountBookInfo toInfo(DynamicObject book) {
        // Only these five fields are kept. The book's own id is read but not stored.
        return new AccountBookInfo(book.getLong("org"), book.getLong("booktype"), book.getLong("basecurrency"),
                book.getLong("exratetable"), book.getLong("startperiod"));
    }
}
