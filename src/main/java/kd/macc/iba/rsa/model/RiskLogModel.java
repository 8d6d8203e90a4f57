/*
 * Holds the outcome of one risk scan for an organization, period and risk item, and turns it into
 * a new iba_exelog data object for saving. Callers build it through a constructor, which also
 * shortens a "does not exist" failure message. They may then attach a trigger condition and an
 * index through setters before calling toDynamicObject. That method copies every field and adds
 * one entry row per risk event id. Fields never set are written as defaults: 0 for scanCount, and
 * null for condition, conditionJson and fasIndex.
 */
package kd.macc.iba.rsa.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @see kd.macc.iba.rsa.model.RiskLogModel
 * 任务日志模型
 */
public class RiskLogModel {
    /**
     * 扫描任务编号
     */
    private String taskKey;
    /**
     * 核算组织id
     */
    private long orgId;
    /**
     * 会计期间id
     */
    private long periodId;
    /**
     * 风险事项id
     */
    private long riskItemId;

    /**
     * 扫描结果：成功或者失败
     */
    private String resultStatus;
    /**
     * 失败原因
     */
    private String failMessage;
    /**
     * 风险事件id
     */
    private long[] riskEventIds;
    /**
     * 本次检查时间
     */
    private Date checkTime;
    /**
     * 扫描期间类型
     */
    private String timeType;
    /**
     * 风险id
     */
    private long riskId;

    /**
     * 扫描的数据条数
     */
    private int scanCount;

    /**
     * 扫描类型
     */
    private int type;
    /**
     * 扫描条件
     */
    private String condition;
    /**
     * 扫描条件json
     */
    private String conditionJson;

    /**
     * fas索引
     */
    private Long fasIndex;

    /**
     * Leaves every field at its default; timeType, riskId and type have no setters, so an object
     * built this way always writes null or 0 for them.
     */
    public RiskLogModel() {
    }

    /**
     * 实例化RiskLogModel
     *
     * @param taskKey        本次任务key
     * @param orgId          核算组织id
     * @param periodId       会计期间id
     * @param riskItemId     风险事项id
     * @param result         扫描结果
     * @param failMessage    失败日志
     * @param riskEventIds   风险事件ids
     * @param checkTime      本次检查时间
     * @param timeType       扫描期间类型
     * @param riskId         风险id
     */
    public RiskLogModel(String taskKey, long orgId, long periodId, long riskItemId, String result, String failMessage,
                        long[] riskEventIds, Date checkTime, String timeType, long riskId, int type) {
        this.taskKey = taskKey;
        this.orgId = orgId;
        this.periodId = periodId;
        this.riskItemId = riskItemId;
        this.resultStatus = result;
        // Only a message containing the phrase "does not exist" is rewritten; any other message,
        // null or empty, is stored unchanged. The phrase is dropped and the localized text under
        // key RiskLogModel_0 is appended in its place.
        if (StringUtils.isNotEmpty(failMessage) && failMessage.contains("does not exist")){
            int index = failMessage.indexOf("does not exist");
            // When "Exception:" is absent, indexOf gives -1, so startIndex becomes -1 + 10 = 9;
            // the contains check below is what stops that offset from being used.
            int startIndex = failMessage.indexOf("Exception:") + ("Exception:").length();
            // Example: "java.lang.Exception: Table t does not exist" keeps only " Table t " (the
            // text between the colon and the phrase) plus the localized text; startIndex < index
            // also skips an "Exception:" that occurs only after the phrase.
            if (failMessage.contains("Exception:") && startIndex < index){
                failMessage = failMessage.substring(startIndex, index) +
                        new LocaleString(ResManager.loadKDString("不存在","RiskLogModel_0",
                                "data-rsa-business",new Object[0]));
            }else {
                // Keeps everything before the phrase, e.g. "Column x does not exist" becomes
                // "Column x " plus the localized text.
                failMessage = failMessage.substring(0, index) +
                        new LocaleString(ResManager.loadKDString("不存在","RiskLogModel_0",
                                "data-rsa-business",new Object[0]));

            }

        }
        this.failMessage = failMessage;
        this.riskEventIds = riskEventIds;
        this.checkTime = checkTime;
        this.timeType = timeType;
        this.riskId = riskId;
        this.type = type;
    }

    public RiskLogModel(String taskKey, long orgId, long periodId, long riskItemId, String resultStatus,
                        String failMessage, long[] riskEventIds, Date checkTime, String timeType, long riskId,
                        Integer scanCount, int type) {
        // All shared fields, including the failure-message rewrite, come from the 11-argument
        // constructor; a null count becomes 0, so unboxing cannot throw.
        this(taskKey, orgId, periodId, riskItemId, resultStatus, failMessage, riskEventIds, checkTime, timeType,
                riskId, type);
        this.scanCount = scanCount == null ? 0 : scanCount;
    }

    public void setFasIndex(Long fasIndex) {
        this.fasIndex = fasIndex;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getRiskItemId() {
        return riskItemId;
    }

    public void setRiskItemId(long riskItemId) {
        this.riskItemId = riskItemId;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public long[] getRiskEventIds() {
        return riskEventIds;
    }

    public void setRiskEventIds(long[] riskEventIds) {
        this.riskEventIds = riskEventIds;
    }

    public Date getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(Date checkTime) {
        this.checkTime = checkTime;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public void setCondition(RiskTriggerCondition riskTriggerCondition) {
        // A null condition keeps any condition and conditionJson already set instead of clearing
        // them.
        if (riskTriggerCondition == null) {
            return;
        }

        this.condition = riskTriggerCondition.getCondition();
        this.conditionJson = riskTriggerCondition.getConditionJson();
    }

    /**
     * 转换为风险日志数据单
     *
     * @return 日志数据单
     */
    public DynamicObject toDynamicObject() {
        // Each call builds a new object from the current field values, so all setters must run
        // before it.
        DynamicObject eventObj = BusinessDataServiceHelper.newDynamicObject("iba_exelog");
        eventObj.set("org_id", orgId);
        eventObj.set("period_id", periodId);
        eventObj.set("checktime", checkTime);
        eventObj.set("riskitem_id", riskItemId);
        eventObj.set("result", resultStatus);
        eventObj.set("taskkey", taskKey);
        eventObj.set("failmessage_tag", failMessage);
        eventObj.set("timetype", timeType);
        eventObj.set("risk", riskId);
        eventObj.set("scandatacount", scanCount);
        eventObj.set("type", type);

        eventObj.set("condition", condition);
        eventObj.set("conditionjson_tag", conditionJson);
        // fasIndex is written as null when setFasIndex was never called.
        eventObj.set("fasindex", fasIndex);

        // Each event id becomes one entry row, stored as its decimal string, and eventcount equals
        // the array length; e.g. {5, 5} gives two rows and eventcount 2. A null or empty array
        // adds no rows and writes eventcount 0.
        if (riskEventIds != null && riskEventIds.length > 0) {
            DynamicObjectCollection eventEntry = eventObj.getDynamicObjectCollection("entryentity");
            for (long eventId : riskEventIds) {
                DynamicObject entry = eventEntry.addNew();
                entry.set("eventid", String.valueOf(eventId));
            }
            eventObj.set("eventcount", riskEventIds.length);
        } else {
            eventObj.set("eventcount", 0);
        }
        return eventObj;
    }

}
