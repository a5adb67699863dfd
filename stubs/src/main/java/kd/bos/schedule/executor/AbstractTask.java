// Stand-in for the platform's background task base (kd.bos.schedule.executor).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Base of a background task. The host sets the task's id with {@link #setTaskId}, then calls
 * {@link #execute} with the task's parameters.
 */
public abstract class AbstractTask {

    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
