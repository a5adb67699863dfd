package kd.fi.gl.report.subledger.export;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportProgress;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;

/**
 * The progress of a background export, bound to its task id. Every feedback is logged and merged
 * into the task's progress payload ("progress" in percent, "current", "total", the custom data
 * such as "orgName", "downloadurl" or "failReason", and "complete"), kept as JSON in the report
 * cache under the task id, where the page that started the task reads it.
 */
public class ExportAllProgressImpl implements ExportProgress {

    private static final Log LOG = LogFactory.getLog(ExportAllProgressImpl.class);

    private final String taskId;
    /**
     * The payload builds up across feedbacks and each publish writes all of it, so custom data
     * stays next to later progress figures.
     */
    private final JsonObjectAdapter payload = JsonObjectAdapter.getEmpty();

    public ExportAllProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    /**
     * The progress payload of the task, or null when it has reported nothing.
     */
    public static JsonObjectAdapter getProgress(String taskId) {
        String json = CacheHelper.getDistributeCache(CacheModule.report).get(cacheKey(taskId));
        return json == null ? null : JsonObjectAdapter.fromJson(json);
    }

    @Override
    public void feedbackProgress(int total, int current) {
        payload.registerContext("total", total);
        payload.registerContext("current", current);
        // A total of 0 reports 100 instead of dividing by zero. Integer division rounds down:
        // current 3 of total 8 gives 37.
        payload.registerContext("progress", total == 0 ? 100 : current * 100 / total);
        publish();
    }

    @Override
    public void feedbackCustData(Map<String, Object> data) {
        // Custom keys share the payload with total, current, progress and complete.
        data.forEach(payload::registerContext);
        publish();
    }

    @Override
    public void complete() {
        payload.registerContext("complete", true);
        publish();
    }

    private void publish() {
        String json = payload.toJsonStr();
        // Stored under the prefixed key, so getProgress finds it only through cacheKey.
        CacheHelper.getDistributeCache(CacheModule.report).put(cacheKey(taskId), json);
        LOG.info("export task " + taskId + ": " + json);
    }

    private static String cacheKey(String taskId) {
        return "ExportAllProgress_" + taskId;
    }
}
