/*
 * Post-processes the GPT output of index extraction. It strips think info, normalises commas, cuts
 * out the outermost JSON object and returns its "index" array as a JSON string under indexParam,
 * together with a result code. An empty array falls back to the titles of the latest clarify
 * result of the follow-up run stored in chat history. Every failure goes through setErrorMsg,
 * which flags the error code and also sends and records an error message in the chat.
 */
package kd.macc.iba.diagnosis.indexclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.chat.ChatMsgSender;
import kd.macc.iba.diagnosis.chat.model.ChatHistoryDetail;
import kd.macc.iba.diagnosis.enums.IndexCodeEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.ErrorMsg;

/**
 * <p>
 *    指标提取助手类
 * </p>
 *
 */
public class IndexExtractUtil implements IGPTAction {

    private static final Log log = LogFactory.getLog(IndexExtractUtil.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> inputParam) {
        log.info("action: {}, params: {}", action, SerializationUtils.toJsonString(inputParam));

        String indexResult = inputParam.get("indexResult");
        String runId = inputParam.get("runId");
        String chatSessionId = inputParam.get("chatSessionId");
        String followUp = inputParam.get("followUp");
        String identityType = inputParam.get("identifyType");
        // The defaults are code SUCCESS and indexParam "[]". Error paths only overwrite the code,
        // so a failed call still returns an empty index array.
        Map<String, String> resultMap = new HashMap<>(5);
        resultMap.put("code", IndexCodeEnum.SUCCESS.getCode());
        resultMap.put("indexParam", JSON.toJSONString(new JSONArray()));
        if (StringUtils.isEmpty(indexResult)) {
            setErrorMsg(runId, chatSessionId, identityType, resultMap);
            log.info("action: {}, result: {}", action, SerializationUtils.toJsonString(resultMap));
            return resultMap;
        }
        log.info("GPT Callback data: {}", indexResult);
        String result = IndexTaskWorkflowHelper.removeThinkInfo(indexResult);
        // 替换中文逗号为英文逗号，避免解析报错
        result = result.replaceAll("，", ",");

        // Taking the first '{' to the last '}' ignores surrounding prose: "text {"index":["a"]}
        // end" yields {"index":["a"]}. If the last '}' comes before the first '{', substring
        // throws, and the catch turns that into the error result.
        int start = result.indexOf("{");
        int end = result.lastIndexOf("}");
        if (start > -1 && end > -1) {
            try {
                String substring = result.substring(start, end + 1);
                JSONObject jsonObject = JSONObject.parseObject(substring);

                // 获取index数组
                JSONArray jsonArray = jsonObject.getJSONArray("index");
                // A missing "index" key is treated the same as an empty array.
                if (null == jsonArray) {
                    jsonArray = new JSONArray();
                }
                if (jsonArray.isEmpty()) {
                    // 无指标时取多轮会话中的澄清结果
                    JSONArray clearResult = getChatClearResult(identityType, chatSessionId, followUp);
                    // This early return skips the result log written on the other paths.
                    if (Objects.isNull(clearResult)) {
                        setErrorMsg(runId, chatSessionId, identityType, resultMap);
                        return resultMap;
                    }
                    // Each clarify element must be a JSON object with a title, so
                    // [{"title":"X"},{"title":"Y"}] becomes ["X","Y"]. A non-object element throws
                    // a ClassCastException, which the catch below handles.
                    List<String> titles = clearResult.stream()
                            .map(v -> ((JSONObject) v).getString("title")).collect(Collectors.toList());
                    jsonArray = JSONArray.parseArray(JSON.toJSONString(titles));
                }
                resultMap.put("indexParam", jsonArray.toJSONString());
            } catch (Exception e) {
                log.error("指标提示词提取后处理报错", e);
                setErrorMsg(runId, chatSessionId, identityType, resultMap);
            }
            log.info("action: {}, result: {}", action, SerializationUtils.toJsonString(resultMap));
            return resultMap;
        } else {
            setErrorMsg(runId, chatSessionId, identityType, resultMap);
            log.info("action: {}, result: {}", action, SerializationUtils.toJsonString(resultMap));
            return resultMap;
        }
    }

    /**
     * 获取多轮会话返回的澄清结果
     * @param identityType 标识类型
     * @param chatSessionId 聊天会话标识
     * @param followUp 追问对应的会话runId
     * @return JSONArray
     */
    public static JSONArray getChatClearResult(String identityType, String chatSessionId, String followUp) {
        if (StringUtils.isEmpty(followUp)) {
            // 不是追问
            return null;
        }
        log.info("<wf_cwzdfx>--多轮会话检查：{}", identityType);
        DynamicObject chatHistoryDy = ChatHistoryHelper.loadDyByIdentifyType(identityType);
        if (Objects.isNull(chatHistoryDy)) {
            log.info("<wf_cwzdfx>--多轮会话中不存在澄清结果");
            return null;
        }
        // 取出多轮会话中的澄清结果
        DynamicObjectCollection chatRow = chatHistoryDy.getDynamicObjectCollection("entryentity");
        List<DynamicObject> runResults = chatRow.stream()
                .filter(e -> followUp.equals(e.getString("runid"))).collect(Collectors.toList());
        List<DynamicObject> clearResults = runResults.stream()
                .filter(e -> MsgTypeEnum.CLARIFY_RESULT.getValue().equals(e.getString("msgtype")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(clearResults)) {
            log.info("<wf_cwzdfx>--多轮会话中不存在澄清结果");
            // 不存在澄清结果
            return null;
        }
        // The last matching row in entry-collection order is taken as the latest, without sorting
        // by time.
        DynamicObject currentResult = clearResults.get(clearResults.size() - 1);
        String contentTag = currentResult.getString("content_tag");
        JSONArray clearResult = JSONArray.parseArray(contentTag);
        log.info("<wf_cwzdfx>--多轮会话最新澄清结果：{}", clearResult);
        return clearResult;
    }

    // 设置错误信息
    private void setErrorMsg(String runId, String chatSessionId, String identifyType, Map<String, String> returnMap) {
        String errorMsg = ResManager.loadKDString("抱歉，我们未能找到与您描述相近的指标，您可以选择其它指标或重新对我说。", "IndexExtractUtil_1", "macc-iba-business");
        returnMap.put("code", IndexCodeEnum.ERROR.getCode());
        List<AgentMsg> msgList = Collections.singletonList(new ErrorMsg(errorMsg));
        String msg = JSON.toJSONString(msgList);
        ChatMsgSender.sendMsg(chatSessionId, msg);
        ChatHistoryDetail chatDetail = new ChatHistoryDetail("robot", msg, runId, MsgTypeEnum.ANSWER);
        ChatHistoryHelper.addChatHistoryDetail(identifyType, chatDetail);
    }
}
