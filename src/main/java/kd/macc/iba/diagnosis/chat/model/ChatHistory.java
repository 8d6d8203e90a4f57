/*
 * Holds one conversation record: its identifying key, session id and input text, plus an ordered
 * list of detail entries. Callers build it with the constructor, append details one at a time,
 * then pass the whole object on for saving, as SendTypeClassificationAction does with a parameter
 * entry followed by a question entry.
 */
package kd.macc.iba.diagnosis.chat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话记录
 */
public class ChatHistory {
    /**
     * 会话编号
     */
    private String identifyType;

    /**
     * 会话id
     */
    private String chatSessionId;


    /**
     * 会话输入内容
     */
    private String input;


    /**
     * 多条详情
     */
    private List<ChatHistoryDetail> chatHistoryDetails = new ArrayList<>(1);

    /**
     * The details list starts empty, so a new record has no entries until addChatHistoryDetail is
     * called.
     */
    public ChatHistory(String identifyType, String chatSessionId, String input) {
        this.identifyType = identifyType;
        this.chatSessionId = chatSessionId;
        this.input = input;
    }

    public void addChatHistoryDetail(ChatHistoryDetail chatHistoryDetail) {
        chatHistoryDetails.add(chatHistoryDetail);
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public void setIdentifyType(String identifyType) {
        this.identifyType = identifyType;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public List<ChatHistoryDetail> getChatHistoryDetails() {
        return chatHistoryDetails;
    }

    public void setChatHistoryDetails(List<ChatHistoryDetail> chatHistoryDetails) {
        this.chatHistoryDetails = chatHistoryDetails;
    }

}
