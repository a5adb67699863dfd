// Stand-in for the platform's report view (kd.bos.mvc.report): a view holding controls by key.
package kd.bos.mvc.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * The page of a report. The host puts the page's controls (e.g. the report list under
 * "reportlistap") with {@link #putControl} and sets the view that opened it.
 */
public class ReportView implements IFormView {

    private final Map<String, Object> controls = new HashMap<>();
    private IFormView parentView;

    /**
     * The control with {@code key}, or null.
     */
    public Object getControl(String key) {
        return controls.get(key);
    }

    public void putControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }
}
