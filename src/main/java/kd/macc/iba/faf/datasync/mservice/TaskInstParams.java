/*
 * Ordered task-instance parameter map, prefilled with fixed cloud, app, task type and lock values
 * plus the current user and creation time.
 */
package kd.macc.iba.faf.datasync.mservice;

import java.util.Date;
import java.util.LinkedHashMap;

import kd.bos.context.RequestContext;

public class TaskInstParams extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -2844578671894017835L;

    public TaskInstParams() {
        this.put("cloudId", "macc");
        this.put("appId", "faf");
        this.put("tasktype", "sync");
        this.put("lock", "org_period");
        // The user is read from the request context at construction, so an instance must be built
        // where that context is set.
        this.put("creator", RequestContext.get().getCurrUserId());
        this.put("createtime", new Date());
    }

}
