/*
 * Checks the account balance report end to end on the example data of orgs.sql. Before each test,
 * load() builds a filter for one org, book and period in base currency; a test then re-adds filter
 * items (relying on each re-add overriding the earlier value) or edits tables through execute.
 * rows() runs the report and renders each row as text, so a whole result compares as one list of
 * strings.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * The account balance report over the example data, and over two orgs under a parent org.
 */
class AccBalanceQueryRptTest {

    private FilterInfo filter;

    @BeforeEach
    void load() {
        // Runs before every test, so each test loads orgs.sql and a fresh filter before changing
        // anything.
        DB.load("orgs.sql");
        filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        // 20230001 is year 2023, period 1, by the year * 10000 + period scheme of
        // GLUtil.YEAR_PERIOD_L; start equals end, so one period.
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
        filter.addFilterItem("currency", "basecurrency");
    }

    private static void execute(String sql) throws SQLException {
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Rows as "number name | key fields | amounts" with the amounts of the listed fields.
     */
    private List<String> rows(String keys, String amounts) {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        DataSet result = new AccBalanceQueryRpt().query(param, null);
        List<String> rows = new ArrayList<>();
        for (Row row : result) {
            // The total row has an empty number, so it renders with a leading space as " 合计 |".
            StringBuilder text = new StringBuilder(row.getString("number") + " " + row.getString("name") + " |");
            // An empty keys string still splits into one empty element, which appends nothing, so
            // the row shows "| |".
            for (String key : keys.split(",")) {
                text.append(key.isEmpty() ? "" : " " + row.get(key));
            }
            text.append(" |");
            for (String amount : amounts.split(",")) {
                // A null amount prints as "null"; stripTrailingZeros alone would turn 1200.00 into
                // 1.2E+3, hence toPlainString, giving "1200".
                text.append(' ').append(row.get(amount) == null ? null
                        : row.getBigDecimal(amount).stripTrailingZeros().toPlainString());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /**
     * Pairs of debit and credit: year begin, period begin, period, year to date, end.
     */
    private static final String LOCAL = "yearbdebitlocal,yearbcreditlocal,begindebitlocal,begincreditlocal,debitlocal,"
            + "creditlocal,yeardebitlocal,yearcreditlocal,enddebitlocal,endcreditlocal";

    @Test
    void oneOrgByPeriodInBaseCurrency() {
        filter.addFilterItem("accountlevel", 1);
        // Cash: begin 1000 + debit 300 - credit 100 = end debit 1200; Revenue: 0 + 100 - 460
        // leaves a credit end of 360; the total nets 1200 + 760 - 360 = 1600.
        assertEquals(List.of("1001 Cash | 1 100 | 1000 0 1000 0 300 100 300 100 1200 0",
                "1122 Accounts receivable | 1 100 | 600 0 600 0 200 40 200 40 760 0",
                "6001 Revenue | 1 100 | 0 0 0 0 100 460 100 460 0 360",
                " 合计 | 1 100 | 1600 0 1600 0 600 600 600 600 1600 0"), rows("currency,org", LOCAL));
    }

    @Test
    void laterPeriodOpensWithTheClosingAndKeepsTheYearToDate() {
        // Period 2 has no movement: it opens with period 1's closing (Cash 1200) while the
        // year-to-date columns keep 300 and 100.
        filter.addFilterItem("startperiod", 20230002L);
        filter.addFilterItem("endperiod", 20230002L);
        assertEquals(List.of("1001 Cash | | 1000 0 1200 0 0 0 300 100 1200 0",
                "1122 Accounts receivable | | 600 0 760 0 0 0 200 40 760 0",
                "6001 Revenue | | 0 0 0 360 0 0 100 460 0 360",
                " 合计 | | 1600 0 1600 0 0 0 600 600 1600 0"), rows("", LOCAL));
    }

    @Test
    void parentAccountsSumTheirChildrenUpToTheLevel() throws SQLException {
        execute("UPDATE bd_accountview SET isleaf = FALSE WHERE id = 1001");
        execute("INSERT INTO bd_accountview (id, masterid, \"number\", name, longnumber, \"level\", isleaf, dc, accounttable,"
                + " accounttype, parent, startdate, enddate) VALUES (1002, 1002, '100101', 'Petty cash', '1001_100101', 2,"
                + " TRUE, '1', 20, 12, 1001, '2000-01-01', '2099-12-31')");
        // Moving every balance to the new child leaves Cash with no balance rows of its own, so
        // its row can only come from summing the child.
        execute("UPDATE gl_balance SET account = 1002 WHERE account = 1001");
        String amounts = "begindebitlocal,debitlocal,creditlocal,enddebitlocal";
        assertEquals(List.of("1001 Cash | | 1000 300 100 1200", "100101 Petty cash | | 1000 300 100 1200",
                "1122 Accounts receivable | | 600 200 40 760", "6001 Revenue | | 0 100 460 0",
                " 合计 | | 1600 600 600 1600"), rows("", amounts));
        // Level 1 keeps the parent and drops the child; showleafaccount then puts the leaf in its
        // place.
        filter.addFilterItem("accountlevel", 1);
        assertEquals("1001 Cash | | 1000 300 100 1200", rows("", amounts).get(0));
        filter.addFilterItem("showleafaccount", true);
        assertEquals("100101 Petty cash | | 1000 300 100 1200", rows("", amounts).get(0));
    }

    @Test
    void zeroRowsHiddenAsAsked() throws SQLException {
        execute("INSERT INTO bd_accountview (id, masterid, \"number\", name, \"level\", isleaf, dc, accounttable, accounttype,"
                + " parent, startdate, enddate) VALUES (2001, 2001, '2001', 'Loan', 1, TRUE, '-1', 20, 12, 0, '2000-01-01',"
                + " '2099-12-31'), (2002, 2002, '2002', 'Idle', 1, TRUE, '-1', 20, 12, 0, '2000-01-01', '2099-12-31')");
        // Loan has movement that ends at zero (-50 + 50 - 0 = 0); Idle has no amount at all.
        execute("INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, period, endperiod, beginlocal,"
                + " debitlocal, creditlocal, yeardebitlocal, yearcreditlocal, endlocal) VALUES"
                + " (21, 100, 10, 20, 2001, 1, 20230001, 99999999, -50, 50, 0, 50, 0, 0),"
                + " (22, 100, 10, 20, 2002, 1, 20230001, 99999999, 0, 0, 0, 0, 0, 0)");
        filter.addFilterItem("nodisplayforzero", true);
        // nodisplayforzero hides only the all-zero Idle; balancezero also hides Loan, whose end
        // balance is zero.
        assertEquals(List.of("1001", "1122", "2001", "6001", ""), numbers());
        filter.addFilterItem("nodisplayforzero", false);
        filter.addFilterItem("balancezero", true);
        assertEquals(List.of("1001", "1122", "6001", ""), numbers());
    }

    private List<String> numbers() {
        List<String> numbers = new ArrayList<>();
        // The first space-separated token is the number; the total row yields "" because its text
        // starts with a space.
        rows("", "enddebitlocal").forEach(row -> numbers.add(row.split(" ")[0]));
        return numbers;
    }

    @Test
    void orgTreeRollsChildOrgsUpIntoTheParentOrg() {
        filter.addFilterItem("org", 200L);
        filter.addFilterItem("showorgtree", "1");
        // Org 200 is a group node with pid 0; its children point to it through pid, e.g. "1_200".
        // Its Cash is 1200 + 1320 = 2520.
        assertEquals(List.of("1001 Cash | 200 1_200 0 true | 2520", "1001 Cash | 100 1_100 1_200 false | 1200",
                "1001 Cash | 300 1_300 1_200 false | 1320", "1122 Accounts receivable | 200 2_200 0 true | 760",
                "1122 Accounts receivable | 100 2_100 2_200 false | 760", "6001 Revenue | 200 3_200 0 true | 0",
                "6001 Revenue | 100 3_100 3_200 false | 0", "6001 Revenue | 300 3_300 3_200 false | 0"),
                rows("org,rowid,pid,isgroupnode", "enddebitlocal"));
        filter.addFilterItem("showorgtree", "0");
        // With the tree off, only child-org rows appear, each with pid 0; org 300 has no 1122 row.
        assertEquals(List.of("1001 Cash | 100 0 false | 1200", "1001 Cash | 300 0 false | 1320",
                "1122 Accounts receivable | 100 0 false | 760", "6001 Revenue | 100 0 false | 0",
                "6001 Revenue | 300 0 false | 0"), rows("org,pid,isgroupnode", "enddebitlocal"));
    }

    @Test
    void currencyModes() {
        filter.addFilterItem("org", 300L);
        filter.addFilterItem("currency", "allcurrency");
        filter.addFilterItem("showcurrency", true);
        String amounts = "enddebitlocal,enddebitfor,endcreditfor";
        // Cash splits per currency: in currency 1 local equals foreign (550), in currency 2 a
        // foreign 110 is 770 local. Only the first three rows are compared.
        assertEquals(List.of("1001 Cash | 1 | 550 550 0", "1001 Cash | 2 | 770 110 0", "6001 Revenue | 1 | 0 0 120"),
                rows("currency", amounts).subList(0, 3));
        filter.addFilterItem("currency", "2");
        // A single currency id keeps only that currency's rows, so the total equals the one Cash
        // row.
        assertEquals(List.of("1001 Cash | 2 | 770 110 0", " 合计 | 2 | 770 110 0"), rows("currency", amounts));
    }
}
