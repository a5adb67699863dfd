/*
 * Loads the aging fixture, filters one account of org 100 in base currency as of 2023-03-31, ages
 * open items by expiry date and amount, runs the reciprocal aging detail plug-in and compares each
 * output row with the expected list. Each row is flattened to description, foreign balance, age,
 * band sort, band label, voucher number and row type. The expected list holds item rows of type 4,
 * a subtotal of type 5 after each band and a currency total of type 6.
 */
package kd.fi.gl.report.reci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The reciprocal aging detail over the aging example at 2023-03-31.
 */
class ReciprocalAgingDetailQueryRptTest {

    @Test
    void openItemsInBandsWithBandSubtotalsAndCurrencyTotal() throws Throwable {
        DB.load("aging.sql");
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 100L);
        filter.addFilterItem("booktype", BusinessDataServiceHelper.loadSingleFromCache(10L, "bd_booktype"));
        filter.addFilterItem("periodtype", BusinessDataServiceHelper.loadSingleFromCache(30L, "bd_periodtype"));
        filter.addFilterItem("accounttable", 20L);
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("account", new DynamicObjectCollection(BusinessDataServiceHelper
                .loadFromCache("bd_accountview", new QFilter("id", "=", 1122L).toArray()).values()));
        java.util.Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2023-03-31");
        filter.addFilterItem("bookeddate", day);
        filter.addFilterItem("expiredate", day);
        filter.addFilterItem("showbyexpiredate", true);
        filter.addFilterItem("showbyamount", true);
        // The expected rows show an upper bound of 0 read as open-ended, so the second band is
        // labelled 31-. An item not yet due (age -10) lands in a band labelled 0- with sort 0.
        filter.addFilterItem("agingrange", JSON.parse("{'true':[{'item1':1,'item2':30},{'item1':31,'item2':0}],"
                + "'false':[{'item1':0,'item2':0}]}"));
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<Long>()));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        ReciprocalAgingDetailQueryRpt plugin = new ReciprocalAgingDetailQueryRpt();
        plugin.setQueryParam(param);
        List<String> rows = new ArrayList<>();
        for (Row row : plugin.query(param, null)) {
            // The balance is stripped of trailing zeros so 50.00 reads 50, and absent fields print
            // as null, as the subtotal and total rows show.
            rows.add(row.getString("description") + " " + ((BigDecimal) row.get("amountbalfor")).stripTrailingZeros()
                    .toPlainString() + " " + row.get("age") + " " + row.get("agesort") + " " + row.get("region") + " "
                    + row.get("vouchernumber") + " " + row.get("rowtype"));
        }
        // Age 11 falls in the 1-30 band and age 59 in 31-, and the total 310 is 50 + 60 + 200, the
        // three item balances.
        assertEquals(Arrays.asList(
                "sale on credit 50 -10 0 0- 记 0005 4",
                "0-小计 50 null 0 0- null 5",
                "opening balance 60 11 1 1-30 null 4",
                "1-30小计 60 null 1 1-30 null 5",
                "sale on credit 200 59 31 31- 记 0001 4",
                "31-小计 200 null 31 31- null 5",
                "合计 310 null null null null 6"), rows);
    }
}
