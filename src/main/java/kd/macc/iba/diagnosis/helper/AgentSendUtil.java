/*
 * Builds error messages for the agent. Each call creates a new ErrorMessageMsg holding an
 * ErrorMessageContent with a message text and a JSON array of tips. Both come either from the
 * caller or from an ErrorCodeMapping.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.diagnosis.enums.TipEnum;
import kd.macc.iba.diagnosis.msg.ErrorMessageContent;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;
import kd.macc.iba.enums.ErrorCodeMapping;

/**
 * agent发送消息util
 */
public class AgentSendUtil {
    private static final Log log = LogFactory.getLog(AgentSendUtil.class);

    /**
     * 获取错误消息
     *
     * @param msg  错误消息内容
     * @param tips 提示信息
     * @return 错误消息
     */
    public static ErrorMessageMsg getErrorMessage(String msg, JSONArray tips) {
        // Message and tips are stored without checks, so a null for either goes straight to the
        // content setters.
        ErrorMessageMsg errorMsg = new ErrorMessageMsg();
        ErrorMessageContent content = new ErrorMessageContent();
        content.setMsg(msg);
        content.setTips(tips);
        errorMsg.setContent(content);
        return errorMsg;
    }

    /**
     * 获取错误消息
     *
     * @param errorCode 错误码
     * @return 错误消息
     */
    public static ErrorMessageMsg getErrorMessage(ErrorCodeMapping errorCode) {
        ErrorMessageMsg errorMsg = new ErrorMessageMsg();
        ErrorMessageContent content = new ErrorMessageContent();
        content.setMsg(errorCode.getDefaultContent());
        JSONArray tips = new JSONArray();
        // Tips follow the order of getTipEnums, with one string per TipEnum from getTip; an empty
        // list leaves an empty array.
        tips.addAll(errorCode.getTipEnums().stream().map(TipEnum::getTip).collect(Collectors.toList()));
        content.setTips(tips);
        errorMsg.setContent(content);
        return errorMsg;
    }

}
