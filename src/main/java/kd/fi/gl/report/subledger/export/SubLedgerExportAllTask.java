/*
 * Runs as a scheduled background task that exports the subsidiary ledger report for the selected
 * organizations and reports the outcome through an export progress object. execute decodes the
 * organization ids and query parameters from the task map and finds the report list on the parent
 * view of the calling page. It hands both to SubLedgerExporter, then reads the total row count and
 * download URLs from the returned context and feeds them back as progress data. The progress is
 * completed in a finally block.
 */
package kd.fi.gl.report.subledger.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.report.export.ExportOption;

public class SubLedgerExportAllTask extends AbstractTask {
   protected static final String REPORT_LIST_AP = "reportlistap";
   private ExportProgress exportProgress;

   /**
    * Lazily created and cached; execute calls this while building the export option, so the later
    * direct field accesses see a non-null object.
    */
   public ExportProgress getExportProgress() {
      if (this.exportProgress == null) {
         this.exportProgress = new ExportAllProgressImpl(this.taskId);
      }

      return this.exportProgress;
   }

   public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
      try {
         Map<String, Object> selectObj = SerializationUtils.deSerializeFromBase64((String)map.get("selectobj"));
         List<Long> orgIdList = (List)selectObj.get("orgIdList");
         String pageId = (String)map.get("parentpageid");
         ReportView view = (ReportView)SessionManager.getCurrent().getView(pageId).getParentView();
         ReportList list = (ReportList)view.getControl(REPORT_LIST_AP);
         String queryParamStr = (String)map.get("queryparam");
         ReportQueryParam queryParam = SerializationUtils.deSerializeFromBase64(queryParamStr);
         Long[] orgs = orgIdList.toArray(new Long[0]);
         ExportOption exportOption = new ExportOption();
         // One combined export across all organizations rather than one per organization, with
         // recycling of rows through the shared row storage turned on.
         exportOption.setSplitByOrg(false);
         exportOption.setExportProgress(this.getExportProgress());
         exportOption.setRecycleRowStorage(true);
         exportOption.setEntityID("gl_rpt_subledger");
         Context context = SubLedgerExporter.export(list, exportOption, queryParam.getFilter(), orgs);
         // A missing totalCount counts as 0, so the final progress call then reports 0 of 0.
         int total = Optional.ofNullable(context.query("totalCount")).map(Integer.class::cast).orElse(0);
         List<String> urls = context.query("downloadUrl");
         // Non-empty URLs are sent as downloadurl custom data; a null or empty list sends a
         // localized failReason instead.
         if (CollectionUtils.isNotEmpty(urls)) {
            Map<String, Object> data = new HashMap();
            data.put("downloadurl", urls);
            this.exportProgress.feedbackCustData(data);
         } else {
            this.exportProgress.feedbackCustData(JsonObjectAdapter.getEmpty().registerContext("failReason", ResManager.loadKDString("数据为空，不能引出。", "ReportExportAllTask_2", "fi-gl-formplugin")).getSource());
         }

         this.exportProgress.feedbackProgress(total, total);
      } finally {
         // Runs even when the export throws, so the progress is always marked complete.
         this.getExportProgress().complete();
      }

   }
}
