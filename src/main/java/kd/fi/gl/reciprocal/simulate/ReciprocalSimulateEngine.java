package kd.fi.gl.reciprocal.simulate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalScheme;

/**
 * Simulates the write-off of reciprocal (current-account) items as at the schemes' cut-off and
 * returns the items still open.
 * <p>
 * For each scheme the items of gl_acccurrent of its account booked up to the cut-off are read,
 * per org, book type, account table and (when the scheme names one) currency. Items of the same
 * org, account and currency - and assist group when the scheme keeps groups apart, and business
 * number unless the scheme writes off by amount - form a group. In a group the smaller side
 * (debit or credit) is spent on the larger side's items, oldest business date first, so each
 * item of the larger side is open for what is left of it. The open amount is in the currency of
 * the item; its local amount falls in the same proportion.
 * <p>
 * Result fields: assgrp, bizDate, expiredate (the business date when the item has no due date),
 * amountbal (local), amountbalfor, currencylocal (the book's base currency), currencyfor,
 * accountid, orgname, voucherid, description, biznum. Amounts are positive on the account's own
 * side (debit for a debit account) and negative on the other.
 */
public class ReciprocalSimulateEngine {

    private static final String[] FIELDS = {"assgrp", "bizDate", "expiredate", "amountbal", "amountbalfor",
        "currencylocal", "currencyfor", "accountid", "orgname", "voucherid", "description", "biznum"};

    private static final DataType[] TYPES = {DataType.LongType, DataType.DateType, DataType.DateType,
        DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType, DataType.LongType, DataType.LongType,
        DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType};

    private final List<ReciprocalScheme> schemes;

    public ReciprocalSimulateEngine(List<ReciprocalScheme> schemes) {
        this.schemes = schemes;
    }

    /**
     * The open items of all schemes, in the fields listed on the class.
     */
    public DataSet run() {
        RowMeta meta = RowMetaFactory.createRowMeta(FIELDS, TYPES);
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(meta);
        for (ReciprocalScheme scheme : schemes) {
            Map<Long, Long> baseCurrencies = baseCurrencies(scheme);
            String accountDc = accountDc(scheme.getAccountId());
            Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
            for (DynamicObject item : queryItems(scheme)) {
                List<Object> key = new ArrayList<>(Arrays.asList(item.get("org"), item.get("currency"),
                        scheme.isByAssgrp() ? item.get("assgrp") : null,
                        scheme.isShowByamount() ? null : item.get("biznum")));
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
            }
            for (List<DynamicObject> group : groups.values()) {
                for (Object[] open : writeOff(group, accountDc, baseCurrencies)) {
                    builder.append(open);
                }
            }
        }
        return builder.build();
    }

    /**
     * Spends the smaller side of the group on the larger side's items, oldest first (the items
     * come ordered by business date), and gives one row per item left open.
     */
    private List<Object[]> writeOff(List<DynamicObject> group, String accountDc, Map<Long, Long> baseCurrencies) {
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (DynamicObject item : group) {
            if ("1".equals(item.getString("entrydc"))) {
                debit = debit.add(item.getBigDecimal("amountfor"));
            } else {
                credit = credit.add(item.getBigDecimal("amountfor"));
            }
        }
        String openDc = debit.compareTo(credit) >= 0 ? "1" : "-1";
        BigDecimal toSpend = "1".equals(openDc) ? credit : debit;
        int sign = accountDc.equals(openDc) ? 1 : -1;
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject item : group) {
            if (!openDc.equals(item.getString("entrydc"))) {
                continue;
            }
            BigDecimal amountFor = item.getBigDecimal("amountfor");
            BigDecimal spent = toSpend.min(amountFor);
            toSpend = toSpend.subtract(spent);
            BigDecimal openFor = amountFor.subtract(spent);
            if (openFor.signum() == 0) {
                continue;
            }
            BigDecimal openLocal = openFor.compareTo(amountFor) == 0 ? item.getBigDecimal("amountlocal")
                    : item.getBigDecimal("amountlocal").multiply(openFor).divide(amountFor, 10, RoundingMode.HALF_UP);
            Object expireDate = item.get("expiredate") == null ? item.get("bizdate") : item.get("expiredate");
            rows.add(new Object[] {item.get("assgrp"), item.get("bizdate"), expireDate,
                openLocal.multiply(BigDecimal.valueOf(sign)), openFor.multiply(BigDecimal.valueOf(sign)),
                baseCurrencies.get(item.getLong("org")), item.get("currency"), item.get("account"),
                item.getString("orgname"), item.get("voucherid"), item.getString("description"),
                item.getString("biznum")});
        }
        return rows;
    }

    private List<DynamicObject> queryItems(ReciprocalScheme scheme) {
        QFilter filter = new QFilter("org", "in", scheme.getChildOrgs())
                .and("booktype", "=", scheme.getBookType())
                .and("accounttable", "=", scheme.getAccountTableId())
                .and("account", "=", scheme.getAccountId())
                .and("bookeddate", "<=", scheme.getBookedDate());
        Long currency = scheme.getCurrencyId();
        if (currency != null && currency != 0L) {
            filter.and("currency", "=", currency);
        }
        return QueryServiceHelper.query(getClass().getName(), "gl_acccurrent",
                "org,org.name orgname,account,currency,assgrp,voucherid,bizdate,expiredate,entrydc,amountfor,"
                        + "amountlocal,description,biznum", filter.toArray(), "bizdate,id");
    }

    /** The base currency of each org's book of the scheme's book type. */
    private Map<Long, Long> baseCurrencies(ReciprocalScheme scheme) {
        Map<Long, Long> currencies = new HashMap<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org,basecurrency", new QFilter[] {
            new QFilter("org", "in", scheme.getChildOrgs()), new QFilter("booktype", "=", scheme.getBookType())})) {
            currencies.put(book.getLong("org"), book.getLong("basecurrency"));
        }
        return currencies;
    }

    /** The side of the account ("1" debit, "-1" credit); debit when the account is not found. */
    private String accountDc(long accountMasterId) {
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "dc",
                new QFilter[] {new QFilter("masterid", "=", accountMasterId)});
        return account == null || !"-1".equals(account.getString("dc")) ? "1" : "-1";
    }
}
