/*
 * Stand-in for the platform's scheduled task base (kd.bos.schedule.executor.AbstractTask): the
 * scheduler runs execute with the request context and the job's parameters; what the task reports
 * (progress and custom data) is printed to stdout, as the scheduler's monitor would show it.
 */
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        System.out.println("progress " + progress + "%: " + desc + (data == null ? "" : " " + JSON.toJSONString(data)));
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        System.out.println("custom data: " + JSON.toJSONString(data));
    }
}
