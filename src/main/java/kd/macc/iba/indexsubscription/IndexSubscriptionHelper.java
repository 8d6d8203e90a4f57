/*
 * Manages per-user index subscriptions (entity iba_index_subscription) that are built from chat
 * history records (iba_chathistorywf) and keyed by a runId. Collecting a run creates a
 * subscription record. Its first entry row is a collect row, and it stores a workflow-parameter
 * JSON extracted from the history entries of that run. Subscribing requires a prior collect and
 * stores the start time, frequency and channels. A scheduled pass loads records that are both
 * collected and subscribed and decides in memory which ones are due, saving executecount and
 * lastexecutetime as it goes. addSubscribeRecord then appends each pushed answer as a new entry
 * row. Config reads, config saves and cancels first compare chatuser.id with the caller's userId.
 */
package kd.macc.iba.indexsubscription;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.constant.AgentMsgType;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.utils.DateUtil;
import kd.macc.iba.enums.SubscribeFrequencyEnum;
import kd.macc.iba.helper.SystemParamHelper;

/**
 *  指标订阅Helper
 */
public class IndexSubscriptionHelper {

    /**
     * Logs JSON parse failures; those failures are skipped rather than rethrown, so one malformed
     * history entry does not abort the operation.
     */
    private static final Log log = LogFactory.getLog(IndexSubscriptionHelper.class);

    /** 分录消息类型：订阅消息、收藏消息 */
    public static final String MSG_TYPE_SUBSCRIBE = "subscribe";
    /**
     * Written on the first entry row when a run is collected. findExistingSubscriptionByRunId
     * filters on this type, so a subscription is found by runId only through its collected run,
     * not through runIds later appended as subscribe rows.
     */
    public static final String MSG_TYPE_COLLECT = "collect";


    /**
     * 功能描述: 收藏指标订阅
     */
    public static boolean collectChatHistory(String runId) {
        // 1. 查找或创建收藏记录
        DynamicObject chatHistory = findExistingHistoryByRunId(runId);
        // The history lookup throws KDBizException for an empty runId or a missing history, so
        // collecting fails before any subscription object is created.
        DynamicObject subscription;
        // Absence is detected through the KDBizException thrown by the lookup: any such exception
        // leads to building a new record, while an existing record is reused unchanged apart from
        // the collect flags set below.
        try {
            // 已经收藏过了
            subscription = findExistingSubscriptionByRunId(runId);
        } catch (KDBizException e) {
            // 未收藏
            subscription = BusinessDataServiceHelper.newDynamicObject("iba_index_subscription");
            // The same UUID becomes the record number and is also injected as
            // indexSubscriptionNumber into the workflow parameters, which ties later scheduled
            // runs back to this record by number.
            String uuid = UUID.randomUUID().toString();
            subscription.set("number", uuid);
            // 设置用户信息
            subscription.set("chatuser", RequestContext.get().getCurrUserId());
            subscription.set("chatuserorg", RequestContext.get().getOrgId());

            // 从 iba_chathistorywf 表中提取信息
            Map<String, String> info = extractInfoFromHistory(chatHistory, runId, uuid);
            // info is an empty map when the history has no entries; question is then "" and
            // workflowparam_tag is set to null.
            String question = info.getOrDefault("question", "");
            subscription.set("enable", "1");
            subscription.set("status", "A");
            // 设置基本信息
            subscription.set("name", question.length() < 25 ? question: question.substring(0, 25));
            subscription.set("subscribequestion_tag", question);
            subscription.set("workflowparam_tag", info.get("workFlowParam"));

            // 初始化分录集合，添加初始记录
            DynamicObjectCollection histories = subscription.getDynamicObjectCollection("entryentity");
            // Clearing guarantees that the collect row is the only entry on a newly built record.
            histories.clear();

            DynamicObject historyRow = histories.addNew();
            historyRow.set("historyrunid", runId);
            // The collect row is the user's own saved answer, not a pushed message, so it is not
            // marked as new.
            historyRow.set("newmessage", Boolean.FALSE);

            String content = info.get("content");
            // Falls back to a localized placeholder when no markdown answer text could be
            // extracted.
            historyRow.set("content_tag", StringUtils.isNotEmpty(content) ?
                    content: ResManager.loadKDString("点击查看详情",
                            "IndexSubscriptionHelper_6",
                    "macc-iba-business"));
            historyRow.set("messagetype", IndexSubscriptionHelper.MSG_TYPE_COLLECT);
            historyRow.set("savetime", new Date());
        }

        // Runs for both new and existing subscriptions. It rewrites isCollected inside the
        // history's follow_up JSON and saves the history itself, separately from and before the
        // subscription save below.
        modifyHistoryCollectStatusByRunId(chatHistory, runId, true);
        // 设置收藏状态
        subscription.set("collect", Boolean.TRUE);
        subscription.set("collecttime", new Date());

        // Reports success as a non-null result from the save call.
        return SaveServiceHelper.save(new DynamicObject[]{subscription}) != null;
    }
    /**
     * 功能描述: 取消收藏
     */
    public static boolean unCollectChatHistory(String runId, Long userId) {
        // 1. 查找收藏记录
        DynamicObject subscription = findExistingSubscriptionByRunId(runId);
        // The collect flag is persisted by the save inside cancelSubscription, which also clears
        // subscribe, so uncollecting always ends the subscription as well.
        subscription.set("collect", Boolean.FALSE);
        modifyHistoryCollectStatusByRunId(findExistingHistoryByRunId(runId), runId, false);
        return cancelSubscription(subscription, userId);
    }


    /**
     * 获取指标订阅配置
     */
    public static Map<String, Object> getSubscriptionConfig(String runId, Long userId) {
        // Only the owning user may read the config; a mismatch throws.
        DynamicObject subscription = findExistingSubscriptionByRunId(runId);
        if (!userId.equals(subscription.getLong("chatuser.id"))) {
            throw new KDBizException(ResManager.loadKDString("【指标订阅】用户ID不匹配。",
                    "IndexSubscriptionHelper_5",
                    "macc-iba-business"));
        }
        // Response keys are subscribeQuestion, startTime, subscribeFrequency (name, value),
        // subscribeChannel (the selected channels) and msgChannel (every enabled channel).
        Map<String, Object> res = new HashMap<>(8);
        res.put("subscribeQuestion", subscription.getString("subscribequestion_tag"));
        // Renders the stored start time as an ISO offset string in the user's timezone, the format
        // that saveSubscriptionConfig parses back.
        res.put("startTime", DateUtil.toIsoOffsetString((Timestamp) subscription.get("starttime"), userId));
        SubscribeFrequencyEnum frequency = SubscribeFrequencyEnum.getByValue(subscription.getString("subscribefrequency"));
        // The frequency is omitted from the response when the stored value matches no enum
        // constant, e.g. before any subscription was saved.
        if (Objects.nonNull(frequency)) {
            Map<String, String> subscribeFrequency = new HashMap<>(4);
            subscribeFrequency.put("name", frequency.getName());
            subscribeFrequency.put("value", frequency.getValue());
            res.put("subscribeFrequency", subscribeFrequency);
        }
        // Each row of the subscribechannel collection references a channel through fbasedataid;
        // its id and name are returned.
        res.put("subscribeChannel", subscription.getDynamicObjectCollection("subscribechannel").stream()
                .map(dy -> {
                    Map<String, String> map = new HashMap<>(4);
                    map.put("id", dy.getString("fbasedataid.id"));
                    map.put("name", dy.getString("fbasedataid.name"));
                    return map;
                })
                .collect(Collectors.toList()));
        // Lists all message channels enabled in system parameters, so the client can offer the
        // choices alongside the current selection.
        res.put("msgChannel", SystemParamHelper.getEnableMsgChannelList().stream()
                .map(dy -> {
                    Map<String, String> map = new HashMap<>(4);
                    map.put("id", dy.getString("id"));
                    map.put("name", dy.getString("name"));
                    return map;
                })
                .collect(Collectors.toList()));
        return res;
    }
    /**
     * 功能描述: 取消订阅
     */
    public static boolean cancelSubscription(String runId, Long userId) {
        // Clears only the subscribe flag; the record stays collected and can be subscribed again.
        return cancelSubscription(findExistingSubscriptionByRunId(runId), userId);
    }

    /**
     * 保存指标订阅配置
     * @param runId runId
     * @param config 订阅配置，包含 subscribeQuestion、startTime、
     *               subscribeFrequency（name、value）、subscribeChannel（id、name 数组）
     */
    public static boolean saveSubscriptionConfig(String runId, JSONObject config, Long userId) {
        DynamicObject subscription = findExistingSubscriptionByRunId(runId);
        // Same ownership rule as getSubscriptionConfig: the config is written only for the owning
        // user.
        if (!userId.equals(subscription.getLong("chatuser.id"))) {
            throw new KDBizException(ResManager.loadKDString("【指标订阅】用户ID不匹配。",
                    "IndexSubscriptionHelper_5",
                    "macc-iba-business"));
        }
        // A record must be collected before it can be subscribed; uncollecting clears both flags.
        if (!subscription.getBoolean("collect")) {
            throw new KDBizException(ResManager.loadKDString("请先收藏后再订阅。",
                    "IndexSubscriptionHelper_3",
                    "macc-iba-business"));
        }
        subscription.set("subscribe", Boolean.TRUE);
        subscription.set("subscribequestion_tag", config.getString("subscribeQuestion"));
        // Expects the ISO offset format produced by getSubscriptionConfig.
        subscription.set("starttime", DateUtil.parseIsoOffsetDate(config.getString("startTime")));
        // The frequency changes only when the subscribeFrequency object and its value are both
        // present; otherwise the stored value is kept.
        Optional.ofNullable(config.getJSONObject("subscribeFrequency"))
                .map(f -> f.getString("value"))
                .ifPresent(value -> subscription.set("subscribefrequency", value));

        DynamicObjectCollection subscribeChannel = subscription.getDynamicObjectCollection("subscribechannel");
        // Channels are replaced wholesale: one row per array element, keyed by its id, so an empty
        // array leaves no channels.
        subscribeChannel.clear();
        config.getJSONArray("subscribeChannel")
                .forEach(channel ->
                    subscribeChannel.addNew().set("fbasedataid", ((JSONObject) channel).getString("id"))
                );

        return SaveServiceHelper.save(new DynamicObject[]{subscription}) != null;
    }

    /**
     * 功能描述: 增加订阅记录
     * @param number 订阅标识
     * @param runId runId
     */
    public static void addSubscribeRecord(String number, String runId) {
        // The number comes from the indexSubscriptionNumber that collectChatHistory injected into
        // the workflow parameters, and runId identifies the newly produced history run.
        DynamicObject subscription = BusinessDataServiceHelper.loadSingleFromCache(
                "iba_index_subscription",
                new QFilter("number", QCP.equals, number).toArray()
        );
        DynamicObject chatHistory = BusinessDataServiceHelper.loadSingleFromCache(
                "iba_chathistorywf",
                new QFilter("entryentity.runid", QCP.equals, runId).toArray()
        );

        // 添加分录
        DynamicObjectCollection entryEntity = subscription.getDynamicObjectCollection("entryentity");
        // Each push adds a row marked as a new message, which matches the newmessagecount
        // increment below.
        DynamicObject row = entryEntity.addNew();
        row.set("historyrunid", runId);
        row.set("newmessage", Boolean.TRUE);
        // Yields "" when there is no ANSWER entry or no markdown part, which triggers the
        // placeholder text.
        String content = extractAnswerFromHistory(chatHistory, runId);
        row.set("content_tag", StringUtils.isNotEmpty(content) ?
                content: ResManager.loadKDString("点击查看详情",
                "IndexSubscriptionHelper_6",
                "macc-iba-business"));
        // Subscribe rows are ignored by findExistingSubscriptionByRunId, which matches only
        // collect rows.
        row.set("messagetype", IndexSubscriptionHelper.MSG_TYPE_SUBSCRIBE);
        row.set("savetime", new Date());
        // 修改最新推送时间和新消息条数
        subscription.set("latestpushtime", new Date());
        // latestpushtime is what processSubscription reads to tell whether the current period
        // already delivered a result; the counter goes e.g. from 2 to 3.
        subscription.set("newmessagecount", subscription.getInt("newmessagecount") + 1);
        // 保存更新
        SaveServiceHelper.save(new DynamicObject[]{subscription});
    }

    /**
     * 功能描述: 获取待执行的订阅任务
     */
    public static List<DynamicObject> getPendingSubscriptionTasks() {
        // 1. 加载所有可能符合条件的订阅（只加载订阅表头）
        String selectProperties = "starttime, latestpushtime, subscribefrequency, subscribequestion_tag," +
                " workflowparam_tag, executecount, chatuser.id, chatuser.name, chatuserorg.id, lastexecutetime, number";

        // Loads only the header fields listed above, for records that are both collected and
        // subscribed.
        DynamicObject[] allSubscriptions = BusinessDataServiceHelper.load(
                "iba_index_subscription",
                selectProperties,
                new QFilter("collect", QCP.equals, Boolean.TRUE)
                        .and("subscribe", QCP.equals, Boolean.TRUE)
                        .toArray()
        );

        // Returns early when nothing is subscribed. Otherwise each record passes through
        // processSubscription, which saves its counters as a side effect of filtering, so every
        // call changes stored state.
        if (allSubscriptions == null || allSubscriptions.length == 0) {
            return Collections.emptyList();
        }

        // 2. 内存中判断每个订阅是否需要执行，并更新 executecount
        return Arrays.stream(allSubscriptions)
                .filter(IndexSubscriptionHelper::processSubscription)
                .collect(Collectors.toList());
    }

    /**
     * 功能描述: 处理单个订阅的判定逻辑并更新执行次数
     * @return 是否需要执行该订阅
     */
    private static boolean processSubscription(DynamicObject subscription) {
        Date startTime = subscription.getDate("starttime");
        Date lastPushTime = subscription.getDate("latestpushtime");
        // lastexecutetime is stamped here whenever a record is selected, while latestpushtime is
        // stamped by addSubscribeRecord when a result actually arrives; comparing their periods
        // drives the retry logic.
        Date lastExecuteTime = subscription.getDate("lastexecutetime");
        SubscribeFrequencyEnum frequencyEnum = SubscribeFrequencyEnum.getByValue(subscription.getString("subscribefrequency"));
        // Counts selections within the current period: 1 or 2 means it ran, and 3 means the
        // retries are exhausted and the error message was sent.
        int executeCount = subscription.getInt("executecount");
        Long userId = subscription.getLong("chatuser.id");

        // 3. 基础校验（开始时间和周期不能为空）
        if (startTime == null || frequencyEnum == null) {
            // Records without a start time or with an unrecognized frequency are never run.
            return false;
        }

        // 4. 获取当前时间和开始时间的LocalDateTime
        LocalDateTime now = DateUtil.getNowWithUserTimezone(userId);
        LocalDateTime start = DateUtil.toUserLocalDateTime(startTime, userId);
        LocalDateTime lastExec = Objects.nonNull(lastExecuteTime) ? DateUtil.toUserLocalDateTime(lastExecuteTime, userId): null;
        LocalDateTime lastPush = Objects.nonNull(lastPushTime) ? DateUtil.toUserLocalDateTime(lastPushTime, userId): null;

        // 5. 当前时间早于开始时间，不执行
        if (now.isBefore(start)) {
            // Nothing runs before the start time.
            return false;
        }

        // 6. 获取周期单位
        ChronoUnit unit = frequencyEnum.getUnit();

        // 7. 计算当前时间相对于开始时间的周期数
        long currentPeriod = unit.between(start, now);

        // 8. 计算下一个有效的订阅开始时间点（开始时间 + 1*周期单位）
        LocalDateTime nextValidSubscriptionStartTime = start.plus(1, unit);

        // 9. 当前时间早于"开始时间+1个周期单位"，不执行
        if (now.isBefore(nextValidSubscriptionStartTime)) {
            // currentPeriod counts whole units from start to now, e.g. DAYS with start 09:00 on
            // day 0 and now 10:00 on day 2 gives 2. The first run is due one unit after start, so
            // period 0 never runs.
            return false;
        }

        // 10. 判断是否是当前周期内的第一次执行
        boolean isFirstExecutionInCurrentPeriod = lastExec == null ||
                unit.between(start, lastExec) < currentPeriod;

        // A run is the first in its period when there has never been one or the last one fell in
        // an earlier period, e.g. last execution in period 1 with currentPeriod 2 gives 1 < 2. The
        // count then resets to 1, the record is saved immediately, and it is selected.
        if (isFirstExecutionInCurrentPeriod) {
            subscription.set("executecount", 1);
            subscription.set("lastexecutetime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{subscription});
            return true;
        }

        // 11. 如果已经在当前周期内推送过，则不再推送
        if (lastPush != null && unit.between(start, lastPush) == currentPeriod) {
            // A push whose period equals the current one means this period already delivered a
            // result, so no retry is made.
            return false;
        }

        // 12. 当前周期内已执行过，检查执行次数
        if (executeCount < 2) {
            // Already selected in this period but nothing pushed yet: a retry is allowed while the
            // count is 1, raising it to 2.
            subscription.set("executecount", executeCount + 1);
            subscription.set("lastexecutetime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{subscription});
            return true;
        }
        // 13. 执行次数达到2次，不再执行
        else if (executeCount == 2) {
            // At count 2 the count is set to 3 and one error message is sent; from then on the
            // record stays silent until the next period resets the count to 1.
            subscription.set("executecount", 3);
            SaveServiceHelper.save(new DynamicObject[]{subscription});
            // 发出执行失败消息
            SubscriptionMessageHelper.sendMsgBySubscriptionNum(
                    subscription.getString("number"),
                    SubscriptionMessageHelper.MsgType.ERROR
            );
        }
        // Reached for the exhausted case and for count 3, so neither is selected.
        return false;
    }

    /**
     * Shared by cancel and uncollect: the ownership check comes first, and the save also persists
     * any changes the caller already made on the object, such as collect set to false.
     */
    private static boolean cancelSubscription(DynamicObject subscription, Long userId) {
        // 检查用户是否匹配
        if (!userId.equals(subscription.getLong("chatuser.id"))) {
            throw new KDBizException(ResManager.loadKDString("【指标订阅】用户ID不匹配。",
                    "IndexSubscriptionHelper_5",
                    "macc-iba-business"));
        }
        subscription.set("subscribe", Boolean.FALSE);
        return SaveServiceHelper.save(new DynamicObject[]{subscription}) != null;
    }

    /**
     * 查询是否存在对应的收藏或者订阅记录
     */
    public static DynamicObject findExistingSubscriptionByRunId(String runId) {
        // 构建查询条件：搜索已收藏的记录
        QFilter[] filters = new QFilter[] {
                new QFilter("entryentity.historyrunid", QCP.equals, runId),  // 查询关联runId为当前值的记录
                new QFilter("entryentity.messagetype", QCP.equals, MSG_TYPE_COLLECT)  // 查询messageType为collect的记录
        };
        
        // 执行查询，返回第一条匹配的记录
        DynamicObject subscription = BusinessDataServiceHelper.loadSingleFromCache("iba_index_subscription", filters);

        // Callers either let this exception propagate, or, in collectChatHistory, catch it as the
        // signal to create a new record.
        if (Objects.isNull(subscription)) {
            throw new KDBizException(
                    ResManager.loadKDString("【指标订阅】信息未找到，runId：%s",
                            "IndexSubscriptionHelper_2",
                    "macc-iba-business", runId));
        }
        return subscription;
    }

    /**
     * 查询是否存在对应的订阅记录
     */
    public static DynamicObject findExistingSubscriptionByNumber(String number) {
        // 构建查询条件：按编号查询
        QFilter[] filters = new QFilter[] {
                new QFilter("number", QCP.equals, number)
        };

        // 执行查询，返回第一条匹配的记录
        DynamicObject subscription = BusinessDataServiceHelper.loadSingleFromCache("iba_index_subscription", filters);

        // Throws rather than returning null, so callers need no null check.
        if (Objects.isNull(subscription)) {
            throw new KDBizException(
                    ResManager.loadKDString("【指标订阅】信息未找到，number：%s",
                            "IndexSubscriptionHelper_4",
                    "macc-iba-business", number));
        }
        return subscription;
    }

    /**
     * 查询是否存在对应的历史会话
     */
    public static DynamicObject findExistingHistoryByRunId(String runId) {
        // An empty runId is rejected with the same not-found message, before any query runs.
        if (StringUtils.isEmpty(runId)) {
            throw new KDBizException(ResManager.loadKDString("【历史会话信息】未找到，runId：%s",
                    "IndexSubscriptionHelper_1",
                    "macc-iba-business",
            runId));
        }

        // 构建查询条件
        QFilter[] filters = new QFilter[] {
                new QFilter("entryentity.runid", QCP.equals, runId)  // runId
        };

        // 执行查询，返回第一条匹配的记录
        DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache("iba_chathistorywf", filters);
        // Throws when no history record has an entry with this runId.
        if (Objects.isNull(history)) {
            throw new KDBizException(
                    ResManager.loadKDString("【历史会话信息】未找到，runId：%s",
                            "IndexSubscriptionHelper_1",
            "macc-iba-business",
            runId));
        }
        return history;
    }

    /**
     * 从历史记录中提取信息
     */
    private static Map<String, String> extractInfoFromHistory(DynamicObject chatHistory, String runId, String number) {
        // Result keys are question, content and workFlowParam; workFlowParam holds operateType,
        // analysisParams, identifyType and isTaskSchedule, serialized as one JSON string.
        Map<String, String> result = new HashMap<>(8);
        Map<String, String> workFlowParam = new HashMap<>(2);
        JSONObject dataQueryContent = null;

        DynamicObjectCollection entries = chatHistory.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            // With no entries, the returned map has no workFlowParam at all.
            return Collections.emptyMap();
        }

        for (DynamicObject entry : entries) {
            // A history holds entries for many runs, one row per message type; only rows for this
            // runId are read.
            if (!runId.equals(entry.getString("runid"))) {
                continue;
            }

            String contentTag = entry.getString("content_tag");
            MsgTypeEnum msgType = MsgTypeEnum.getByValue(entry.getString("msgtype"));
            if (Objects.isNull(msgType)) {
                // Entries whose msgtype matches no enum constant are skipped.
                continue;
            }

            try {
                switch (msgType) {
                    // When METHOD_PARAM has no operateType, background_fetchdata is chosen, and
                    // after the loop the DATA_QUERY content becomes analysisParams.
                    case METHOD_PARAM:
                        JSONObject jsonObject = JSON.parseObject(contentTag);
                        String operateType = jsonObject.getString("operateType");
                        if (StringUtils.isEmpty(operateType)) {
                            workFlowParam.put("operateType", "background_fetchdata");
                            break;
                        }
                        workFlowParam.put("operateType", operateType);
                        JSONObject analysisParams = jsonObject.getJSONObject("analysisParams");
                        // The subscription number travels inside the parameters so that a
                        // scheduled workflow run can report back through addSubscribeRecord.
                        analysisParams.put("indexSubscriptionNumber", number);
                        workFlowParam.put("analysisParams", JSON.toJSONString(analysisParams));
                        break;
                    case DATA_QUERY:
                        // Kept for use after the loop, where it is applied only in the
                        // background_fetchdata case.
                        dataQueryContent = JSON.parseObject(contentTag);
                        dataQueryContent.put("indexSubscriptionNumber", number);
                        break;
                    case QUESTION:
                        JSONArray questionArray = JSONArray.parseArray(contentTag);
                        if (!questionArray.isEmpty()) {
                            JSONObject questionObj = questionArray.getJSONObject(0);
                            if (Objects.nonNull(questionObj)) {
                                // QUESTION and FOLLOW_UP both write the question key, so whichever
                                // of them comes later in the entry order wins.
                                result.put("question", questionObj.getString("content"));
                            }
                        }
                        break;
                    case ANSWER:
                        JSONArray answerArray = JSONArray.parseArray(contentTag);
                        for (Object obj : answerArray) {
                            JSONObject json = (JSONObject) obj;
                            // Only the first markdown part of the answer array is used.
                            if (AgentMsgType.markdown.getCode().equals(json.getString("type"))) {
                                result.put("content", cleanMarkdown(json.getString("content")));
                                break;
                            }
                        }
                        break;
                    case FOLLOW_UP:
                        JSONArray followUpArray = JSONArray.parseArray(contentTag);
                        if (!followUpArray.isEmpty()) {
                            JSONObject followUpObj = followUpArray.getJSONObject(0);
                            if (Objects.nonNull(followUpObj)) {
                                result.put("question", followUpObj.getString("changeInput"));
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                // A parse failure skips just this entry, so workFlowParam may end up partly
                // filled.
                log.warn("解析失败，msgType={}, runId={}, error={}", msgType.name(), runId, e.getMessage());
            }
        }
        // Runs after the loop, so the DATA_QUERY content is used whatever the order of the
        // entries.
        if ("background_fetchdata".equals(workFlowParam.get("operateType"))) {
            workFlowParam.put("analysisParams", JSON.toJSONString(dataQueryContent));
        }
        // Every collect gets a fresh identifyType, and isTaskSchedule is stored as the string
        // "true".
        workFlowParam.put("identifyType", UUID.randomUUID().toString());
        workFlowParam.put("isTaskSchedule", "true");
        result.put("workFlowParam", JSON.toJSONString(workFlowParam));

        return result;
    }

    /**
     * 提取答案内容
     */
    private static String extractAnswerFromHistory(DynamicObject chatHistory, String runId) {
        // Takes the first ANSWER entry for the runId; no such entry yields "".
        DynamicObject question = (DynamicObject) chatHistory.getDynamicObjectCollection("entryentity")
                .stream()
                .filter(entry -> runId.equals(entry.getString("runid"))
                        && MsgTypeEnum.ANSWER.getValue().equals(entry.getString("msgtype")))
                .findFirst()
                .orElse(null);

        if (Objects.nonNull(question)) {
            try {
                JSONArray answerArray = JSONArray.parseArray(question.getString("content_tag"));
                for (Object obj : answerArray) {
                    JSONObject json = (JSONObject) obj;
                    if (AgentMsgType.markdown.getCode().equals(json.getString("type"))) {
                        return cleanMarkdown(json.getString("content"));
                    }
                }
            } catch (Exception e) {
                // A malformed content_tag is logged and leads to "".
                log.warn("解析 QUESTION 失败, runId={}, error={}", runId, e.getMessage());
            }
        }
        return "";
    }

    /**
     * 清理 Markdown 文本
     */
    private static String cleanMarkdown(String content) {
        // Null or empty content yields "".
        if (StringUtils.isEmpty(content)) {
            return "";
        }

        // Removes think blocks (non-greedy, across lines), strips leading # heading markers on
        // each line, turns newlines into spaces and trims. E.g. "<think>x</think>\n## Sales\nup
        // 5%" becomes "\n## Sales\nup 5%", then "\nSales\nup 5%", then " Sales up 5%", and finally
        // "Sales up 5%".
        return content
                .replaceAll("(?s)<think>.*?</think>", "")  // 移除思考标签
                .replaceAll("(?m)^#+\\s*", "")             // 移除 Markdown 标题
                .replaceAll("\\n", " ")                // 将换行符替换为空格
                .trim();                                   // 去除首尾空白字符
    }

    // 修改指定runId的记录中follow_up类型对象的isCollected属性为指定值
    private static void modifyHistoryCollectStatusByRunId(DynamicObject history, String runId, boolean isCollected) {
        // 遍历所有记录
        DynamicObjectCollection entries = Optional.ofNullable(history.getDynamicObjectCollection("entryentity"))
                .orElseGet(DynamicObjectCollection::new);

        // Only ANSWER entries of this runId are changed; entries of other runs in the same history
        // are left as they are.
        for (DynamicObject content : entries) {
            String msgType = content.getString("msgtype");
            String runIdInContent = content.getString("runid");
            // 检查msgType是否为answer且runid匹配
            if (!MsgTypeEnum.ANSWER.getValue().equals(msgType) || !runId.equals(runIdInContent)) {
                continue;
            }
            // 解析content_tag字段，查找follow_up类型对象
            String contentTag = content.getString("content_tag");
            // Blank content is skipped because it holds no follow_up object.
            if (StringUtils.isBlank(contentTag)) {
                continue;
            }

            // 安全解析JSON
            JSONArray jsonArray;
            try {
                // Unparseable JSON is logged and its entry skipped instead of failing the collect
                // or uncollect call.
                jsonArray = JSONArray.parseArray(contentTag);
            } catch (Exception e) {
                log.warn("解析 content_tag 失败，runId={}, content_tag={}, error={}", runId, contentTag, e.getMessage());
                continue;
            }
            // 遍历JSON数组，查找type为follow_up的对象
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // Only the first follow_up object in an entry is changed. The array is
                // re-serialized into content_tag, and the whole history is saved at once for each
                // changed entry.
                if ("follow_up".equals(obj.getString("type"))) {
                    // 修改isCollected属性
                    obj.getJSONObject("content").put("isCollected", isCollected);
                    // 更新content_tag并保存记录
                    content.set("content_tag", jsonArray.toJSONString());
                    // 保存更新
                    SaveServiceHelper.save(new DynamicObject[]{history});
                    break;
                }
            }
        }
    }
}
