/*
 * Drives AccBalQingDataProvider in two steps: set the page id and a Base64-serialized query param,
 * call getMeta, then call getData for page 1 with up to 100 rows. run() collects each meta column
 * key, with "*" added when the column is hidden, and turns each data row into a list with
 * BigDecimals stripped of trailing zeros. The tests check the meta and rows for January, check
 * that a provider keeps its own periods when a second provider is opened with other ones, and
 * check that balances move to the account's side when the org's parameter asks for it.
 */
package kd.fi.gl.report.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * The account balance light-analysis provider: meta, then a page of data.
 */
class AccBalQingDataProviderTest {

    private FilterInfo filter;

    @BeforeEach
    void load() {
        DB.load("data.sql");
        filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", 10L);
        filter.addFilterItem("accounttable", 20L);
        // With showperiod set, the period name and period number columns follow the account in the
        // meta, as the expected key list shows.
        filter.addFilterItem("periodtype", 30L);
        filter.addFilterItem("startperiod", 20230001L);
        filter.addFilterItem("endperiod", 20230001L);
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("showperiod", true);
        filter.addFilterItem("assprop", new DynamicObjectCollection());
    }

    /**
     * Fills the given list with the meta keys and returns the data rows; getMeta is called before
     * getData, both for the same page id "p1".
     */
    private List<String> run(List<String> keys) {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        AccBalQingDataProvider provider = new AccBalQingDataProvider();
        provider.setPageId("p1");
        // The param is serialized at this point, so filter changes made after this line do not
        // reach this provider.
        provider.setFilterParameter(SerializationUtils.serializeToBase64(param));
        QingMeta meta = provider.getMeta("p1");
        meta.getColumns().forEach(field -> keys.add(field.getKey() + (field.isHide() ? "*" : "")));
        QingData data = provider.getData("p1", 1, 100);
        List<String> rows = new ArrayList<>();
        for (Object[] row : data.getRows()) {
            List<Object> values = new ArrayList<>();
            for (Object value : row) {
                values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
            }
            rows.add(values.toString());
        }
        return rows;
    }

    @Test
    void metaThenDetailRowsWithNamesAndPeriods() {
        List<String> keys = new ArrayList<>();
        List<String> rows = run(keys);
        assertEquals("[number, name, currency, org, assgrp*, measureunit, account*, periodname, periodnumber, "
                + "yearbdebitlocal, yearbcreditlocal, begindebitlocal, begincreditlocal, debitlocal, creditlocal, "
                + "yeardebitlocal, yearcreditlocal, enddebitlocal, endcreditlocal]", keys.toString());
        // One row per account; 1122 opens at 600 and ends at 760 (600 + 200 - 40), and 6001 ends
        // with a credit of 360 (460 - 100).
        assertEquals(List.of(
                "[1001, Cash, Chinese Yuan, Org A, null, null, 1001, 2023-01, 202301, 1000, 0, 1000, 0, 300, 100, 300, 100, 1200, 0]",
                "[1122, Accounts receivable, Chinese Yuan, Org A, null, null, 1122, 2023-01, 202301, 600, 0, 600, 0, 200, 40, 200, 40, 760, 0]",
                "[6001, Revenue, Chinese Yuan, Org A, null, null, 6001, 2023-01, 202301, 0, 0, 0, 0, 100, 460, 100, 460, 0, 360]"),
                rows);
    }

    /** Two pages opened one after the other with other periods: each page's rows name its own periods. */
    @Test
    void pagesOpenedTogetherKeepTheirOwnPeriods() {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        AccBalQingDataProvider january = new AccBalQingDataProvider();
        january.setPageId("p1");
        january.setFilterParameter(SerializationUtils.serializeToBase64(param));
        january.getMeta("p1");
        // Changing the filter after the January provider was set up cannot affect it, because that
        // provider already holds its own serialized copy.
        filter.addFilterItem("startperiod", 20230002L);
        filter.addFilterItem("endperiod", 20230002L);
        AccBalQingDataProvider february = new AccBalQingDataProvider();
        february.setPageId("p2");
        february.setFilterParameter(SerializationUtils.serializeToBase64(param));
        february.getMeta("p2");
        // January's data is read after February's meta was built, yet its first row still shows
        // 2023-01 and 202301; positions 0, 7 and 8 are number, periodname and periodnumber in the
        // meta order.
        Object[] cash = january.getData("p1", 1, 100).getRows().get(0);
        assertEquals("[1001, 2023-01, 202301]", List.of(cash[0], cash[7], cash[8]).toString());
    }

    @Test
    void balancesOnTheAccountSideWhenTheParentOrgAsksForIt() throws SQLException {
        // Makes 6001 a debit-side account and turns on p_showbyaccountdc for org 100, and the
        // parentOrg filter below points at org 100.
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute("UPDATE bd_accountview SET dc = '1' WHERE id = 6001");
            statement.execute("INSERT INTO gl_sysparam (id, org, \"key\", \"value\") VALUES (1, 100, 'p_showbyaccountdc', 'true')");
        }
        filter.getCommFilter().put("parentOrg", new QFilter("id", "=", 100L));
        // Revenue's credit closing balance of 360 now shows on the debit side as -360.
        String revenue = run(new ArrayList<>()).get(2);
        assertEquals("[6001, Revenue, Chinese Yuan, Org A, null, null, 6001, 2023-01, 202301, 0, 0, 0, 0, 100, 460, 100, 460, -360, 0]",
                revenue);
    }
}
