package kd.macc.iba.faf.management.bo.param.request;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * @desc 任务管理请求参数
 */
public class TaskParam {
    private String cloudId;
    private String appId;

    /**
     * Written as JSON, so logs and error texts show every field.
     */
    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
