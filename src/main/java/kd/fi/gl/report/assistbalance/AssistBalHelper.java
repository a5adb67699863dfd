/*
 * Builds the column layout of the assist balance report from the incoming columns, the assist
 * dimensions and the query parameters kept by ReportHelper as qParam. getReportColumn drops the
 * incoming org column, then appends: optional tree number and name plus hidden leaf and level
 * columns; one or two columns per dimension; account number and name; currency; optional org and
 * unit columns. Five amount groups follow last, each made by columnCreateHelper from a field
 * prefix. Captions come from localized resource keys through the small getter methods.
 */
package kd.fi.gl.report.assistbalance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.ReportHelper;

import org.apache.commons.lang3.StringUtils;

class AssistBalHelper extends ReportHelper {

    private final static Log LOG = LogFactory.getLog(AssistBalHelper.class);

    /**
     * Field keys of the generated columns; the amount prefixes below are also passed on to
     * getColumnGroup.
     */
    private static final String MEASUREUNITNAME = "measureunitname";

    private static final String CURRENCYID = "currencyid";

    private static final String ACCOUNTNUMBER = "number";

    private static final String ACCOUNTNAME = "name";

    private static final String ORGID = "orgid";

    private static final String BEGIN= "begin";

    private static final String NOW = "";

    private static final String YEAR = "year";

    private static final String END = "end";

    private static final String YEARBEGIN = "yearbegin";

    /**
     * Each caption getter builds a new LocaleString on every call from a resource key in
     * fi-gl-report.
     */
    private static LocaleString getASS_NUMBER(){
        return new  LocaleString(ResManager.loadKDString("项目编码", "AssistBalHelper_0", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getACC_NUMBER(){
        return new  LocaleString(ResManager.loadKDString("科目编码", "AssistBalHelper_1", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getACC_NAME(){
        return new  LocaleString(ResManager.loadKDString("科目名称", "AssistBalHelper_2", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getCURRENCY(){
        return new  LocaleString(ResManager.loadKDString("币别", "AssistBalHelper_3", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getORG(){
        return new  LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getBALANCE_BEGIN(){
        return new  LocaleString(ResManager.loadKDString("期初余额", "AssistBalHelper_5", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getAMOUNT_NOW(){
        return new  LocaleString(ResManager.loadKDString("本期发生额", "AssistBalHelper_6", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getAMOUNT_YEAR(){
        return new  LocaleString(ResManager.loadKDString("本年累计", "AssistBalHelper_7", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getBALANCE_END(){
        return new  LocaleString(ResManager.loadKDString("期末余额", "AssistBalHelper_8", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getUNIT(){
        return new  LocaleString(ResManager.loadKDString("计量单位", "AssistBalHelper_9", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getYearBalanceBegin(){
        return new  LocaleString(ResManager.loadKDString("年初余额", "AssistBalHelper_10", "fi-gl-report", new Object[0]));
    }

    public AssistBalHelper(MulOrgQPRpt param) {
        super(param);
    }

    /**
     *
     * @param columns 原有报表列
     * @param asstypeNames 核算维度，item1 名字， item2 实体id
     * @param treeAlias 树分组的字段名
     * @return 追加后的报表列
     */
    public List<AbstractReportColumn> getReportColumn(List<AbstractReportColumn> columns, List<Tuple<String,String>> asstypeNames, String treeAlias){

        // New columns are gathered here and appended after the remaining incoming ones at the end.
        List<AbstractReportColumn> list = new ArrayList<>(16);

        // 去除原有的核算组织列
        for (int i =0;i<columns.size();i++){
            // The cast requires every incoming column to be a ReportColumn.
            ReportColumn col = (ReportColumn) columns.get(i);
            if(ORGID.equals(col.getFieldKey())){
                columns.remove(i);
            }
        }


        //当需要分组时，每个分组都要有自己的一个树形结构
        if (treeAlias != null) {
            // Dimension field keys run assval, assval1, assval2 and so on by index; the tree
            // columns are added only for the dimension whose key equals treeAlias, e.g. "assval1"
            // picks the second dimension.
            for (int i = 0; i < asstypeNames.size(); i++) {
                String assVal = i == 0 ? "assval" : "assval" + i;
                if (assVal.equals(treeAlias)) {
                    LocaleString captionNumber = new LocaleString(String.format(ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-report", new Object[0]), asstypeNames.get(i).item1));
                    ReportColumn column = createColumn(captionNumber, "treenumber", "text");
                    column.setFreeze(true);
                    list.add(column);

                    LocaleString caption = new LocaleString(asstypeNames.get(i).item1);
                    column = createColumn(caption, "treename", "text");
                    column.setFreeze(true);
                    list.add(column);
                }
            }

            // Both hidden integer columns reuse the item code caption; they are added whenever
            // treeAlias is set.
            ReportColumn column = createColumn(getASS_NUMBER(), "treeleaf", "integer");
            column.setHide(true);
            list.add(column);

            // 隐藏的树层级列
            column = createColumn(getASS_NUMBER(), "treelevel", "integer");
            column.setHide(true);
            list.add(column);
        }
        for (int i = 0; i < asstypeNames.size(); i ++) {
            String assVal = i == 0 ? "assval" : "assval" + i;
            String assValName = i == 0 ? "assvalname" : "assvalname" + i;
            String entityId = asstypeNames.get(i).item2;
            if (entityId != null) {
                // entityId有可能同时包含number 和 name，但是有可能不包含name
                ReportColumn column;
                // The first comma part is taken as the entity id. One part, or two with "name"
                // second, gives one column showing name; any other two parts give one column
                // showing number. Three or more give a number column plus a separate name column.
                String[] splitArray = entityId.split(",");
                // 如果只有一列或者只有name，设置column.dispalyProp为name
                if (splitArray.length == 1 || ( splitArray.length == 2 && "name".equals(splitArray[1]))) {
                    column = createColumn(new LocaleString(asstypeNames.get(i).item1), assVal, "basedata");
                    column.setEntityId(splitArray[0]);
                    column.setDisplayProp("name");
                }
                else {
                    if (splitArray.length == 2) {
                        column = createColumn(new LocaleString(String.format(ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-report", new Object[0]), asstypeNames.get(i).item1)), assVal, "basedata");
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp("number");
                    }
                    else {
                        column = createColumn(new LocaleString(String.format(ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-report", new Object[0]), asstypeNames.get(i).item1)), assVal, "basedata");
                        column.setEntityId(splitArray[0]);
                        column.setDisplayProp("number");
                        column.setFreeze(true);
                        if (assVal.equals(treeAlias)) {
                            column.setHide(true);
                        }
                        list.add(column);
                        // The name column is keyed assvalname or assvalnameN and reads the name
                        // property of the same base data field as the number column.
                        column = ReportColumn.createBaseDataPropColumn(assValName, assVal, "name");
                        column.setCaption(new LocaleString(asstypeNames.get(i).item1));
                    }

                }
                // Reached in all three split cases, so in the three-part case this freezes and
                // adds the name column.
                column.setFreeze(true);
                // The tree dimension's own columns are hidden since treenumber and treename
                // already show the same dimension.
                if (assVal.equals(treeAlias)) {
                    column.setHide(true);
                }
                list.add(column);
            }
            else {
                // Without an entity id the dimension value is shown as plain text.
                ReportColumn column = createColumn(new LocaleString(asstypeNames.get(i).item1), assVal, "text");
                column.setFreeze(true);
                list.add(column);
            }
        }

        ReportColumn column = createColumn(getACC_NUMBER(), ACCOUNTNUMBER, "text");
        column.setFreeze(true);
        // The account number is the only column here that is a hyperlink in every case.
        column.setHyperlink(true);
        list.add(column);
        column =  createColumn(getACC_NAME(), ACCOUNTNAME, "text");
        column.setFreeze(true);
        list.add(column);

        // The currency column is always added but hidden unless the query covers all currencies;
        // it becomes a hyperlink only when the org type is ENTITY.
        column = createColumn(getCURRENCY(), CURRENCYID, "basedata");
        column.setEntityId("bd_currency");
        column.setHide(true);
        column.setFreeze(true);
        if(qParam.isAllCurrency()){ // 账簿多币别，才显示币别
            column.setHide(false);
            if(qParam.getOrgType() == OrgType.ENTITY){
                column.setHyperlink(true);
            }
        }
        list.add(column);

        // 非核算组织且需要显示组织时，增加核算组织列
        if(qParam.getOrgType() != OrgType.ENTITY && qParam.isShowOrg()){
            column =  createColumn(getORG(), ORGID, "basedata");
            column.setEntityId("t_org_org");
            column.setDisplayProp("name");
            if(qParam.getOrgType() != OrgType.ENTITY){
                column.setHyperlink(true);
            }
            column.setFreeze(true);
            list.add(column);
        }

        // 需要显示数量时，增加计量单位列
        if(qParam.isShowQty()){
            ReportColumn unitColumn= createColumn(getUNIT(),MEASUREUNITNAME,"text");
            unitColumn.setFreeze(true);
            list.add(unitColumn);
        }

        // Amount groups go last, in the order year begin, period begin, current period, year to
        // date, end.
        list.add(columnCreateHelper(YEARBEGIN));

        list.add(columnCreateHelper(BEGIN));

        list.add(columnCreateHelper(NOW));

        list.add(columnCreateHelper(YEAR));//本年

        list.add(columnCreateHelper(END));

        columns.addAll(list);
        // The full column list is logged only when debug tracing is on.
        if(DebugTrace.enable()){
            LOG.info("assist_balance report_columns_info as:"+StringUtils.join(new List[]{columns}));
        }
        return columns;

    }

    /**
     * Maps a prefix to its caption and group field key; an unknown prefix leaves both null. END is
     * matched with startsWith, so any prefix beginning with "end" gets the end-balance caption and
     * endGroup.
     */
    private AbstractReportColumn columnCreateHelper(String prefix){
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(prefix.equals(YEARBEGIN)                            ? getYearBalanceBegin()
                        : prefix.equals(BEGIN)   ? getBALANCE_BEGIN()
                        : prefix.equals(NOW)     ? getAMOUNT_NOW()
                        : prefix.equals(YEAR)    ? getAMOUNT_YEAR()
                        : prefix.startsWith(END) ? getBALANCE_END()
                        : null);
        group.setFieldKey(prefix.equals(YEARBEGIN)                            ? "yearBeginGroup"
                : prefix.equals(BEGIN)   ? "beginGroup"
                : prefix.equals(NOW)     ? "amountGroup"
                : prefix.equals(YEAR)    ? "yearGroup"
                : prefix.startsWith(END) ? "endGroup"
                : null);
        return getColumnGroup(group, prefix);
    }
}
