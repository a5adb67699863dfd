/*
 * Runs the account balance report query and reshapes the result according to the organization
 * display mode. query builds a MulOrgQPRpt from the filter unless one was passed to the
 * constructor, then runs AccBalParallelQuery. Mode "1" rebuilds the rows through the sum-up view,
 * and any other non-null mode adds flat tree fields. getColumns reads the same qpRpt, so query or
 * the constructor must have set it first. A system property turns on logging of the data before
 * and after reshaping.
 */
package kd.fi.gl.report;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.accbalance.AccBalParallelQuery;
import kd.fi.gl.report.accbalance.treelist.TreeReportHelper;

public class AccBalanceQueryRpt extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(AccBalanceQueryRpt.class);

    /**
     * Query parameters shared by query and getColumns. After the no-argument constructor this
     * stays null until query runs.
     */
    private MulOrgQPRpt qpRpt;

    public AccBalanceQueryRpt() {
    }

    public AccBalanceQueryRpt(MulOrgQPRpt qpRpt) {
        this.qpRpt = qpRpt;
    }

    @Override
    public DataSet query(ReportQueryParam param, Object obj) {
        try {
            if (qpRpt == null) {
                qpRpt = new MulOrgQPRpt(param.getFilter(), "gl_rpt_accountbalance");//初始化qp
            }
            DataSet rawDs = (new AccBalParallelQuery(qpRpt)).execute();
            //加开关判断
            boolean showlog = Boolean.parseBoolean(System.getProperty("fi.gl.accbalance.treedata.showlog","false"));
            if (showlog) {
                List<String> printFields = Arrays.asList("account", "accountnumber","org","measureunit","currency","assgrp","rowid", "pid", "porgid","isgroupnode",
                        "orgname", "number", "name");
                TreeReportHelper.printDataSet(rawDs,printFields).stream().forEach(x -> logger.info("accbalance original data:{}",x));
            }
            //根据组织展示方式处理：1.上卷分组展示 其他.平列展示 null.不处理
            if (Objects.nonNull(qpRpt.getShowOrgTree())) {
                // The timing covers only the reshaping step, not the parallel query.
                long start = System.currentTimeMillis();
                if(Objects.equals(qpRpt.getShowOrgTree(),"1")) {//上卷分组展示
                    rawDs = TreeReportHelper.rebuildDataBySumUpView(rawDs,qpRpt);
                }else { //平列展示数据,补充树形结构字段
                    // Flat mode gives every row parent id '0', a rowid built from rawDs, and
                    // isgroupnode false, so the tree columns exist in both modes.
                    rawDs = rawDs.addFields(new String[]{"'0'",TreeReportHelper.getRowidExpr(rawDs) ,"false"},new String[]{"pid","rowid","isgroupnode"});
                }
                logger.info("rebulddataset finished,cost:{}ms", System.currentTimeMillis() - start);//统计性能

                if (showlog) {//打印日志查看记录
                    List<String> printFields = Arrays.asList("account", "accountnumber","org","measureunit","currency","assgrp","rowid", "pid", "porgid","isgroupnode",
                            "orgname", "number", "name");
                    TreeReportHelper.printDataSet(rawDs,printFields).stream().forEach(x -> logger.info("accbalance tree data:{}",x));
                }
            }
            return rawDs;
        } catch (Exception e) {
            logger.error("accbalance query report failed",e);
            throw new KDBizException(e, GLErrorCode.SYS_ERR);
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumns) {
        List<AbstractReportColumn> reportCols = new AccBalanceHelper(qpRpt).getReportColumn(reportColumns);
        if(qpRpt.isShowOrgTree()){//单独处理组织相关字段的展示顺序
            // The column at index 3 of the incoming list is removed here and re-added, hidden, at
            // the end, while the new orgname column takes index 3 of reportCols. The account
            // column (index 0) and the currency column (index 2) lose their hyperlinks, leaving
            // orgname as the frozen, linked column.
            AbstractReportColumn orgIdColumn = reportColumns.remove(3);
            ReportColumn accountCol = (ReportColumn) reportColumns.get(0);
            accountCol.setHyperlink(false);

            ReportColumn currencyCol = (ReportColumn) reportColumns.get(2);
            currencyCol.setHyperlink(false);

            ReportColumn orgnameColumn = new ReportColumn();
            orgnameColumn.setHyperlink(true);
            orgnameColumn.setFreeze(true);
            orgnameColumn.setHide(false);
            orgnameColumn.setFieldKey("orgname");
            orgnameColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report")));
            orgnameColumn.setFieldType("text");
            reportCols.add(3,orgnameColumn);

            // A hidden second organization name column, appended after the visible columns.
            ReportColumn forgnameColumn = new ReportColumn();
            forgnameColumn.setHide(true);
            forgnameColumn.setFieldKey("forgname");
            forgnameColumn.setCaption(new LocaleString(ResManager.loadKDString("核算组织", "AssistBalHelper_4", "fi-gl-report")));
            forgnameColumn.setFieldType("text");
            reportCols.add(forgnameColumn);
            ((ReportColumn) orgIdColumn).setHide(true);//隐藏查询sql查询出来的orgid
            reportCols.add(orgIdColumn);
        }
        return reportCols;
    }

    public MulOrgQPRpt getQpRpt() {
        return qpRpt;
    }

}
