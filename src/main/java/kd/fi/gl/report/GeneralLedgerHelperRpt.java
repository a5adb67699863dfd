/*
 * Builds the column layout of a general ledger report from the query settings. addColumns takes
 * the list the report already holds and marks its first column as a hyperlink. It then appends
 * currency, period, description and optional measure-unit columns, followed by debit, credit and
 * balance columns or column groups. Which amount and quantity columns appear is decided by one
 * if/else chain over QueryParamRpt flags: whether quantities are shown, whether the query currency
 * equals the local currency, and the synchronized and all-currency flags. Each leaf column comes
 * from createColumn, and every caption comes from one of the localized string getters.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated, so callers
 * reach it only through addColumns.
 */
public final class GeneralLedgerHelperRpt {

    /**
     * Field keys of the report columns. Amount keys that end in "local" are bound to
     * CURRENCYLOCALID by createColumn, and the other amount keys (the "for" ones) are bound to
     * CURRENCYID, so a renamed amount key changes which currency formats it.
     */
    private static final String CURRENCY_NAME = "currencyname";
    private static final String ENDLOCAL = "endlocal";
    private static final String CREDITLOCAL = "creditlocal";
    private static final String DEBITLOCAL = "debitlocal";
    private static final String ENDFOR = "endfor";
    private static final String DIRECTION = "direction";
    private static final String ENDQTY = "endqty";
    private static final String CREDITFOR = "creditfor";
    private static final String CREDITQTY = "creditqty";
    private static final String DEBITFOR = "debitfor";
    private static final String DEBITQTY = "debitqty";
    private static final String CURRENCYID = "currencyid";
    private static final String CURRENCYLOCALID = "currencylocalid";
    private static final String DESCRIPTION = "description";
    private static final String PERIOD = "period";
    /**
     * The displayed unit name column uses MEASUREUNIT_NAME, while MEASUREUNIT_ID is only the unit
     * field that quantity columns point at for their unit.
     */
    private static final String MEASUREUNIT_NAME = "measureunitname";
    private static final String MEASUREUNIT_ID = "measureunit";
    
    private GeneralLedgerHelperRpt() {
    }


    /**
     * Each caption getter builds a new LocaleString on every call from ResManager.loadKDString,
     * passing a Chinese default text, a resource key suffixed _0 to _11 and the project
     * "fi-gl-report". Columns therefore never share a caption instance.
     */
    private static LocaleString getCurrency() {
        return new LocaleString(ResManager.loadKDString("币别", "GeneralLedgerHelperRpt_0", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getPeriod() {
        return new LocaleString(ResManager.loadKDString("期间", "GeneralLedgerHelperRpt_1", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getDescription() {
        return new LocaleString(ResManager.loadKDString("摘要", "GeneralLedgerHelperRpt_2", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getMeasureUnitName() {
        return new LocaleString(ResManager.loadKDString("计量单位", "GeneralLedgerHelperRpt_3", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getDebit() {
        return new LocaleString(ResManager.loadKDString("借方", "GeneralLedgerHelperRpt_4", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getCredit() {
        return new LocaleString(ResManager.loadKDString("贷方", "GeneralLedgerHelperRpt_5", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getBalance() {
        return new LocaleString(ResManager.loadKDString("余额", "GeneralLedgerHelperRpt_6", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getQuantity() {
        return new LocaleString(ResManager.loadKDString("数量", "GeneralLedgerHelperRpt_7", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getCurrencyFor() {
        return new LocaleString(ResManager.loadKDString("原币", "GeneralLedgerHelperRpt_8", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getCurrencyLocal() {
        return new LocaleString(ResManager.loadKDString("本位币", "GeneralLedgerHelperRpt_9", "fi-gl-report", new Object[0]));
    }

    /**
     * Generic "amount" caption, used instead of the local-currency caption when only one amount
     * column sits under a debit, credit or balance heading.
     */
    private static LocaleString getMoney() {
        return new LocaleString(ResManager.loadKDString("金额", "GeneralLedgerHelperRpt_10", "fi-gl-report", new Object[0]));
    }
    
    private static LocaleString getDirection() {
        return new LocaleString(ResManager.loadKDString("方向", "GeneralLedgerHelperRpt_11", "fi-gl-report", new Object[0]));
    }
    
    /**
     * 此方法需要按照查询条件里面的本位币，原币，数量和这三者的全量显示四种组合，对列进行显示
     */
    public static void addColumns(List<AbstractReportColumn> columns, QueryParamRpt param) {
        // Assumes the incoming list is non-empty and that its first entry is a ReportColumn; an
        // empty list makes get(0) throw, and a group in that slot makes the cast fail. Only this
        // first column gets a hyperlink here.
        ReportColumn accountNumber = (ReportColumn)columns.get(0);
        accountNumber.setHyperlink(true);
        // Columns are collected here and appended to the caller's list in one addAll at the end,
        // so they always follow the columns the caller already supplied. The 20 is only an initial
        // capacity, since at most eight top-level entries are added.
        List<AbstractReportColumn> list = new ArrayList<AbstractReportColumn>(20);

        //币别
        ReportColumn currency = createColumn(getCurrency(), CURRENCYID, "basedata", param);
        currency.setEntityId("bd_currency");
        // The currency id column is always present but hidden. Amount columns name it as their
        // currency field, so it must stay in the layout even when the visible name column is
        // omitted.
        currency.setHide(true);
        list.add(currency);
        // The visible currency name is added, as a hyperlink, only when all currencies are
        // queried. For a single currency the name would be the same on every row.
        if (param.isAllCurrency()) {
            ReportColumn currencyname = createColumn(getCurrency(), CURRENCY_NAME, "text", param);
            currencyname.setHyperlink(true);
            list.add(currencyname);
        }

        //期间
        ReportColumn period = createColumn(getPeriod(), PERIOD, "basedata", param);
        list.add(period);
        //摘要
        ReportColumn description = createColumn(getDescription(), DESCRIPTION, "text", param);
        list.add(description);
        //计量单位
        if (param.isShowQty()) {
            ReportColumn measureunitname = createColumn(getMeasureUnitName(), MEASUREUNIT_NAME, "text", param);
            list.add(measureunitname);
        }
        //本位币组合
        if (param.isShowQty() && (param.getCurrency() == param.getCurLocal())) {
            //借方
            ReportColumnGroup debitGroup = new ReportColumnGroup();
            debitGroup.setCaption(getDebit());
            setGroupFieldKey(debitGroup, "debitGroup");
            //借方数量
            ReportColumn debitQty = createColumn(getQuantity(), DEBITQTY, "qty", param);
            debitGroup.getChildren().add(debitQty);
            //借方金额(本位币显示为金额)
            ReportColumn debitLocal = createColumn(getMoney(), DEBITLOCAL, "amount", param);
            debitGroup.getChildren().add(debitLocal);
            list.add(debitGroup);

            //贷方
            ReportColumnGroup creditGroup = new ReportColumnGroup();
            creditGroup.setCaption(getCredit());
            setGroupFieldKey(creditGroup, "creditGroup");
            //贷方数量
            ReportColumn creditQty = createColumn(getQuantity(), CREDITQTY, "qty", param);
            creditGroup.getChildren().add(creditQty);
            //贷方金额
            ReportColumn creditLocal = createColumn(getMoney(), CREDITLOCAL, "amount", param);
            creditGroup.getChildren().add(creditLocal);
            list.add(creditGroup);

            //余额
            ReportColumnGroup balanceGroup = new ReportColumnGroup();
            balanceGroup.setCaption(getBalance());
            setGroupFieldKey(balanceGroup, "balanceGroup");
            //余额数量
            ReportColumn balanceQty = createColumn(getQuantity(), ENDQTY, "qty", param);
            balanceGroup.getChildren().add(balanceQty);
            //余额方向
            ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text", param);
            //余额金额
            ReportColumn balanceLocal = createColumn(getMoney(), ENDLOCAL, "amount", param);
            balanceGroup.getChildren().add(balanceDirect);
            balanceGroup.getChildren().add(balanceLocal);
            list.add(balanceGroup);
            //原币本位币组合
        } else if (param.isShowQty() && param.isSynCurrency()) {
            //借方
            ReportColumnGroup debitGroup = new ReportColumnGroup();
            debitGroup.setCaption(getDebit());
            setGroupFieldKey(debitGroup, "debitGroup");
            //借方数量
            ReportColumn debitQty = createColumn(getQuantity(), DEBITQTY, "qty", param);
            //借方本位币
            ReportColumn debitLocal = createColumn(getMoney(), DEBITLOCAL, "amount", param);
            debitGroup.getChildren().add(debitQty);
            debitGroup.getChildren().add(debitLocal);
            list.add(debitGroup);

            //贷方
            ReportColumnGroup creditGroup = new ReportColumnGroup();
            creditGroup.setCaption(getCredit());
            setGroupFieldKey(creditGroup, "creditGroup");
            //贷方数量
            ReportColumn creditQty = createColumn(getQuantity(), CREDITQTY, "qty", param);
            //贷方本位币
            ReportColumn creditLocal = createColumn(getMoney(), CREDITLOCAL, "amount", param);
            creditGroup.getChildren().add(creditQty);
            creditGroup.getChildren().add(creditLocal);
            list.add(creditGroup);

            //余额
            ReportColumnGroup balanceGroup = new ReportColumnGroup();
            balanceGroup.setCaption(getBalance());
            setGroupFieldKey(balanceGroup, "balanceGroup");
            //余额数量
            ReportColumn balanceQty = createColumn(getQuantity(), ENDQTY, "qty", param);
            //余额方向
            ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text", param);
            //余额金额
            ReportColumn balanceLocal = createColumn(getMoney(), ENDLOCAL, "amount", param);
            balanceGroup.getChildren().add(balanceQty);
            balanceGroup.getChildren().add(balanceDirect);
            balanceGroup.getChildren().add(balanceLocal);
            list.add(balanceGroup);
            //全量显示
        } else if (param.isShowQty() && param.isAllCurrency()) {
            //借方
            ReportColumnGroup debitGroup = new ReportColumnGroup();
            debitGroup.setCaption(getDebit());
            setGroupFieldKey(debitGroup, "debitGroup");
            //借方数量
            ReportColumn debitQty = createColumn(getQuantity(), DEBITQTY, "qty", param);
            debitGroup.getChildren().add(debitQty);
            //借方原币
            ReportColumn debitFor = createColumn(getCurrencyFor(), DEBITFOR, "amount", param);
            debitGroup.getChildren().add(debitFor);
            //借方本位币
            ReportColumn debitLocal = createColumn(getCurrencyLocal(), DEBITLOCAL, "amount", param);
            debitGroup.getChildren().add(debitLocal);
            list.add(debitGroup);

            //贷方
            ReportColumnGroup creditGroup = new ReportColumnGroup();
            creditGroup.setCaption(getCredit());
            setGroupFieldKey(creditGroup, "creditGroup");
            //贷方数量
            ReportColumn creditQty = createColumn(getQuantity(), CREDITQTY, "qty", param);
            creditGroup.getChildren().add(creditQty);
            //贷方原币
            ReportColumn creditFor = createColumn(getCurrencyFor(), CREDITFOR, "amount", param);
            creditGroup.getChildren().add(creditFor);
            //贷方本位币
            ReportColumn creditLocal = createColumn(getCurrencyLocal(), CREDITLOCAL, "amount", param);
            creditGroup.getChildren().add(creditLocal);
            list.add(creditGroup);

            //余额
            ReportColumnGroup balanceGroup = new ReportColumnGroup();
            balanceGroup.setCaption(getBalance());
            setGroupFieldKey(balanceGroup, "balanceGroup");
            //余额数量
            ReportColumn balanceQty = createColumn(getQuantity(), ENDQTY, "qty", param);
            balanceGroup.getChildren().add(balanceQty);
            //余额方向
            ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text", param);
            //余额原币
            ReportColumn balanceFor = createColumn(getCurrencyFor(), ENDFOR, "amount", param);
            balanceGroup.getChildren().add(balanceDirect);
            balanceGroup.getChildren().add(balanceFor);
            //余额本位币
            ReportColumn balanceLocal = createColumn(getCurrencyLocal(), ENDLOCAL, "amount", param);
            balanceGroup.getChildren().add(balanceLocal);
            list.add(balanceGroup);
            //显示数量 : 原币组合
        } else if (param.isShowQty()) {
            //借方
            ReportColumnGroup debitGroup = new ReportColumnGroup();
            debitGroup.setCaption(getDebit());
            setGroupFieldKey(debitGroup, "debitGroup");
            //借方数量
            ReportColumn debitQty = createColumn(getQuantity(), DEBITQTY, "qty", param);
            debitGroup.getChildren().add(debitQty);
            //借方原币
            ReportColumn debitFor = createColumn(getCurrencyFor(), DEBITFOR, "amount", param);
            debitGroup.getChildren().add(debitFor);
            //借方本位币
            ReportColumn debitLocal = createColumn(getCurrencyLocal(), DEBITLOCAL, "amount", param);
            debitGroup.getChildren().add(debitLocal);
            list.add(debitGroup);

            //贷方
            ReportColumnGroup creditGroup = new ReportColumnGroup();
            creditGroup.setCaption(getCredit());
            setGroupFieldKey(creditGroup, "creditGroup");
            //贷方数量
            ReportColumn creditQty = createColumn(getQuantity(), CREDITQTY, "qty", param);
            creditGroup.getChildren().add(creditQty);
            //贷方原币
            ReportColumn creditFor = createColumn(getCurrencyFor(), CREDITFOR, "amount", param);
            creditGroup.getChildren().add(creditFor);
            //贷方本位币
            ReportColumn creditLocal = createColumn(getCurrencyLocal(), CREDITLOCAL, "amount", param);
            creditGroup.getChildren().add(creditLocal);
            list.add(creditGroup);

            //余额
            ReportColumnGroup balanceGroup = new ReportColumnGroup();
            balanceGroup.setCaption(getBalance());
            setGroupFieldKey(balanceGroup, "balanceGroup");
            //余额数量
            ReportColumn balanceQty = createColumn(getQuantity(), ENDQTY, "qty", param);
            balanceGroup.getChildren().add(balanceQty);
            //余额方向
            ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text", param);
            //余额原币
            ReportColumn balanceFor = createColumn(getCurrencyFor(), ENDFOR, "amount", param);
            balanceGroup.getChildren().add(balanceDirect);
            balanceGroup.getChildren().add(balanceFor);
            //余额本位币
            ReportColumn balanceLocal = createColumn(getCurrencyLocal(), ENDLOCAL, "amount", param);
            balanceGroup.getChildren().add(balanceLocal);
            list.add(balanceGroup);
            //不显示数量 : 本位币组合或者原币本位币同步
        } else if (!param.isShowQty() && (param.getCurrency() == param.getCurLocal() || param.isSynCurrency())) {
            //借方
            ReportColumn debitLocal = createColumn(getDebit(), DEBITLOCAL, "amount", param);
            list.add(debitLocal);

            //贷方
            ReportColumn creditLocal = createColumn(getCredit(), CREDITLOCAL, "amount", param);
            list.add(creditLocal);

            //余额
            ReportColumnGroup balanceGroup = new ReportColumnGroup();
            balanceGroup.setCaption(getBalance());
            setGroupFieldKey(balanceGroup, "balanceGroup");
            //余额方向
            ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text", param);
            //余额本位币
            ReportColumn balanceLocal = createColumn(getMoney(), ENDLOCAL, "amount", param);
            balanceGroup.getChildren().add(balanceDirect);
            balanceGroup.getChildren().add(balanceLocal);
            list.add(balanceGroup);
            //不显示数量 : 全量显示
        } else if (!param.isShowQty() && param.isAllCurrency()) {
            //借方
            ReportColumnGroup debitGroup = new ReportColumnGroup();
            debitGroup.setCaption(getDebit());
            setGroupFieldKey(debitGroup, "debitGroup");
            //借方原币
            ReportColumn debitFor = createColumn(getCurrencyFor(), DEBITFOR, "amount", param);
            debitGroup.getChildren().add(debitFor);
            //借方本位币
            ReportColumn debitLocal = createColumn(getCurrencyLocal(), DEBITLOCAL, "amount", param);
            debitGroup.getChildren().add(debitLocal);
            list.add(debitGroup);

            //贷方
            ReportColumnGroup creditGroup = new ReportColumnGroup();
            creditGroup.setCaption(getCredit());
            setGroupFieldKey(creditGroup, "creditGroup");
            //贷方原币
            ReportColumn creditFor = createColumn(getCurrencyFor(), CREDITFOR, "amount", param);
            creditGroup.getChildren().add(creditFor);
            //贷方本位币
            ReportColumn creditLocal = createColumn(getCurrencyLocal(), CREDITLOCAL, "amount", param);
            creditGroup.getChildren().add(creditLocal);
            list.add(creditGroup);

            //余额
            ReportColumnGroup balanceGroup = new ReportColumnGroup();
            balanceGroup.setCaption(getBalance());
            setGroupFieldKey(balanceGroup, "balanceGroup");
            //余额方向
            ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text", param);
            //余额原币
            ReportColumn balanceFor = createColumn(getCurrencyFor(), ENDFOR, "amount", param);
            balanceGroup.getChildren().add(balanceDirect);
            balanceGroup.getChildren().add(balanceFor);
            //余额本位币
            ReportColumn balanceLocal = createColumn(getCurrencyLocal(), ENDLOCAL, "amount", param);
            balanceGroup.getChildren().add(balanceLocal);
            list.add(balanceGroup);

            //不显示数量 : 原币组合
        } else if (!param.isShowQty()) {
            //借方
            ReportColumnGroup debitGroup = new ReportColumnGroup();
            debitGroup.setCaption(getDebit());
            setGroupFieldKey(debitGroup, "debitGroup");
            //借方原币
            ReportColumn debitFor = createColumn(getCurrencyFor(), DEBITFOR, "amount", param);
            debitGroup.getChildren().add(debitFor);
            //借方本位币
            ReportColumn debitLocal = createColumn(getCurrencyLocal(), DEBITLOCAL, "amount", param);
            debitGroup.getChildren().add(debitLocal);
            list.add(debitGroup);

            //贷方
            ReportColumnGroup creditGroup = new ReportColumnGroup();
            creditGroup.setCaption(getCredit());
            setGroupFieldKey(creditGroup, "creditGroup");
            //贷方原币
            ReportColumn creditFor = createColumn(getCurrencyFor(), CREDITFOR, "amount", param);
            creditGroup.getChildren().add(creditFor);
            //贷方本位币
            ReportColumn creditLocal = createColumn(getCurrencyLocal(), CREDITLOCAL, "amount", param);
            creditGroup.getChildren().add(creditLocal);
            list.add(creditGroup);

            //余额
            ReportColumnGroup balanceGroup = new ReportColumnGroup();
            balanceGroup.setCaption(getBalance());
            setGroupFieldKey(balanceGroup, "balanceGroup");
            //余额方向
            ReportColumn balanceDirect = createColumn(getDirection(), DIRECTION, "text", param);
            //余额原币
            ReportColumn balanceFor = createColumn(getCurrencyFor(), ENDFOR, "amount", param);
            balanceGroup.getChildren().add(balanceDirect);
            balanceGroup.getChildren().add(balanceFor);
            //余额本位币
            ReportColumn balanceLocal = createColumn(getCurrencyLocal(), ENDLOCAL, "amount", param);
            balanceGroup.getChildren().add(balanceLocal);
            list.add(balanceGroup);
        }

        // Appending rather than replacing keeps the caller's existing columns, including the
        // hyperlinked first one, ahead of the generated ones.
        columns.addAll(list);
    }

    /**
     * Group keys are the same constant strings in every branch, so debitGroup, creditGroup and
     * balanceGroup keep one key whichever combination is displayed.
     */
    private static void setGroupFieldKey(ReportColumnGroup group, String key) {
        group.setFieldKey(key);
    }

    /**
     * The field type decides the binding: "amount" columns get a currency field chosen by the key
     * suffix, "qty" columns get the unit field, and "text" or "basedata" columns get neither. For
     * example, DEBITLOCAL as amount binds CURRENCYLOCALID, DEBITFOR binds CURRENCYID, and DEBITQTY
     * as qty binds MEASUREUNIT_ID.
     */
    private static ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, QueryParamRpt param) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        if ("amount".equals(fieldType)) {
            // The suffix check is case-sensitive and applies to every amount key passed in. A new
            // local-currency amount key must end in "local", or it will be formatted with the
            // query currency instead.
            if (fieldKey.endsWith("local")) {
                column.setCurrencyField(CURRENCYLOCALID);
            } else {
                column.setCurrencyField(CURRENCYID);
            }
        } else if ("qty".equals(fieldType)) {
            column.setMeasureUnitField(MEASUREUNIT_ID);
        }
        return column;
    }
}
