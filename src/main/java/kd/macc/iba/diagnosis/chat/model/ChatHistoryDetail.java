package kd.macc.iba.diagnosis.chat.model;

import kd.macc.iba.diagnosis.enums.MsgTypeEnum;

/**
 * 会话记录详情: one row of a chat history (who said it, the messages as JSON, the run and the kind
 * of row). It is also cached as JSON between the steps of a run.
 */
public class ChatHistoryDetail {

    /**
     * user 或 robot
     */
    private String userType;

    /**
     * 消息内容, JSON
     */
    private String content;

    private String runId;

    private MsgTypeEnum msgType;

    public ChatHistoryDetail() {
    }

    public ChatHistoryDetail(String userType, String content, String runId, MsgTypeEnum msgType) {
        this.userType = userType;
        this.content = content;
        this.runId = runId;
        this.msgType = msgType;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgTypeEnum msgType) {
        this.msgType = msgType;
    }
}
