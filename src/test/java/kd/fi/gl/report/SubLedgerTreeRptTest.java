/*
 * Runs SubLedgerTreeRpt.query over data.sql with a filter for org 100, book type 10, account table
 * 20, the base currency and period 20230001, and writes each returned tree node as "id<parentid",
 * with " open" added when the node is opened. The tests vary search by date, hiding zero balances,
 * the account filter, the account level, leaves only and the profit-and-loss switch, and several
 * first change the tables through raw SQL. In the expected lists the root is node 0 with no
 * parent, and each account sits under a node named after its account type, such as 12t for
 * accounttype 12 and 13t for accounttype 13, with 12t itself nested under 11t.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The sub-ledger's account tree over the example data.
 */
class SubLedgerTreeRptTest {

    /**
     * Rebuilt before each test; tests that call tree() twice add items in between, and the second
     * call sees them.
     */
    private FilterInfo filter;

    @BeforeEach
    void load() {
        DB.load("data.sql");
        filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 20L);
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
    }

    /**
     * Builds a new ReportQueryParam on every call, so filter changes made between calls in one
     * test take effect. The second argument to query is null.
     */
    private List<String> tree() throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        List<String> nodes = new ArrayList<>();
        // The root has a null parent id, which is why the expected lists begin with "0<null".
        for (TreeNode node : new SubLedgerTreeRpt().query(param, null)) {
            nodes.add(node.getId() + "<" + node.getParentid() + (node.getIsOpened() ? " open" : ""));
        }
        return nodes;
    }

    /**
     * Runs the SQL on a connection obtained from DB; try-with-resources closes the statement, not
     * the connection.
     */
    private static void execute(String sql) throws SQLException {
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    @Test
    void accountsUnderTheirTypeChainsOnlyTheFirstOpened() throws Throwable {
        // With no extra filters every account with data appears, but only the root and the chain
        // down to the first account, 11t and then 12t, are opened; 13t stays closed.
        assertEquals(List.of("0<null open", "12t<11t open", "11t<0 open", "1001<12t", "1122<12t", "13t<0",
                "6001<13t"), tree());
    }

    @Test
    void byDateWithZeroHiddenTakesAccountsOfVouchersBookedInTheRange() throws Throwable {
        // Search type "2" takes accounts by the booking dates 2023-01-01 to 2023-01-08, and with
        // zero balances hidden 1001 drops out while 1122 and 6001 stay.
        filter.addFilterItem("searchtype", "2");
        filter.addFilterItem("nodisplayforzero", true);
        filter.addFilterItem("datebegin", new SimpleDateFormat("yyyy-MM-dd").parse("2023-01-01"));
        filter.addFilterItem("dateend", new SimpleDateFormat("yyyy-MM-dd").parse("2023-01-08"));
        assertEquals(List.of("0<null open", "12t<11t open", "11t<0 open", "1122<12t", "13t<0", "6001<13t"), tree());
    }

    @Test
    void byDateWithZeroHiddenFindsEntriesOnANewerVersionOfThePickedAccount() throws Throwable {
        // The account 1122 is closed at the end of 2022, a new version 11220 with the same
        // masterid starts in 2023, and the voucher entries move to it. With 11220 picked in the
        // account filter, the tree still lists it under 12t, so its entries are found for the date
        // range.
        execute("UPDATE bd_accountview SET enddate = '2022-12-31' WHERE id = 1122");
        execute("INSERT INTO bd_accountview (id, masterid, \"number\", name, \"level\", isleaf, dc, accounttable, "
                + "accounttype, parent, startdate, enddate) VALUES (11220, 1122, '1122', 'Accounts receivable', 1, TRUE,"
                + " '1', 20, 12, 0, '2023-01-01', '2099-12-31')");
        execute("UPDATE gl_voucher_entries SET account = 11220 WHERE account = 1122");
        filter.addFilterItem("searchtype", "2");
        filter.addFilterItem("nodisplayforzero", true);
        filter.addFilterItem("datebegin", new SimpleDateFormat("yyyy-MM-dd").parse("2023-01-01"));
        filter.addFilterItem("dateend", new SimpleDateFormat("yyyy-MM-dd").parse("2023-01-08"));
        filter.addFilterItem("account", new DynamicObjectCollection(BusinessDataServiceHelper
                .loadFromCache("bd_accountview", new QFilter("id", "=", 11220L).toArray()).values()));
        assertEquals(List.of("0<null open", "12t<11t open", "11t<0 open", "11220<12t"), tree());
    }

    @Test
    void accountFilterKeepsTheChosenAccounts() throws Throwable {
        // Only 6001 is kept, so its type chain 13t is now the first and the one opened.
        filter.addFilterItem("account", new DynamicObjectCollection(BusinessDataServiceHelper
                .loadFromCache("bd_accountview", new QFilter("id", "=", 6001L).toArray()).values()));
        assertEquals(List.of("0<null open", "13t<0 open", "6001<13t"), tree());
    }

    @Test
    void parentAccountsShownUpToTheLevelUnlessLeavesOnly() throws Throwable {
        // 1001 becomes a parent with a level-2 child 1002, and the balances move to the child. At
        // account level 1 the tree shows 1001, which holds the child's data; once showleafaccount
        // is set, it shows 1002 directly under 12t.
        execute("UPDATE bd_accountview SET isleaf = FALSE WHERE id = 1001");
        execute("INSERT INTO bd_accountview (id, masterid, \"number\", name, \"level\", isleaf, dc, accounttable, "
                + "accounttype, parent, startdate, enddate) VALUES (1002, 1002, '100101', 'Petty cash', 2, TRUE, '1', "
                + "20, 12, 1001, '2000-01-01', '2099-12-31')");
        execute("UPDATE gl_balance SET account = 1002 WHERE account = 1001");
        filter.addFilterItem("accountlevel", 1);
        assertEquals(List.of("0<null open", "12t<11t open", "11t<0 open", "1001<12t", "1122<12t", "13t<0",
                "6001<13t"), tree());
        filter.addFilterItem("showleafaccount", true);
        assertEquals(List.of("0<null open", "12t<11t open", "11t<0 open", "1002<12t", "1122<12t", "13t<0",
                "6001<13t"), tree());
    }

    @Test
    void uncalculatedBalanceLogAndPlInitialBalanceAddAccounts() throws Throwable {
        // Adds 2001 (type 12), which has only an uncalculated row in gl_balance_log, and 6601
        // (type 13, pltype '2'), which has only an initial balance. 2001 appears in both trees,
        // while 6601 appears only after issubstractpl is turned on.
        execute("INSERT INTO bd_accountview (id, masterid, \"number\", name, \"level\", isleaf, dc, accounttable, "
                + "accounttype, parent, startdate, enddate, pltype) VALUES (6601, 6601, '6601', 'Expense', 1, TRUE, "
                + "'1', 20, 13, 0, '2000-01-01', '2099-12-31', '2'), (2001, 2001, '2001', 'Loan', 1, TRUE, '-1', 20, "
                + "12, 0, '2000-01-01', '2099-12-31', '0')");
        execute("INSERT INTO gl_balance_log (id, org, booktype, accounttable, account, currency, period, calculated)"
                + " VALUES (1, 100, 10, 20, 2001, 1, 20230001, '0')");
        execute("INSERT INTO gl_initbalance (id, org, booktype, accounttable, account, currency, period)"
                + " VALUES (1, 100, 10, 20, 6601, 1, 20230001)");
        assertEquals(List.of("0<null open", "12t<11t open", "11t<0 open", "1001<12t", "1122<12t", "2001<12t", "13t<0",
                "6001<13t"), tree());
        filter.addFilterItem("issubstractpl", true);
        assertEquals(List.of("0<null open", "12t<11t open", "11t<0 open", "1001<12t", "1122<12t", "2001<12t", "13t<0",
                "6001<13t", "6601<13t"), tree());
    }
}
