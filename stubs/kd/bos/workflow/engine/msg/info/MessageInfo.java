/*
 * Stand-in for the platform's message-center notice (kd.bos.workflow.engine.msg.info.MessageInfo).
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {

    private LocaleString messageTitle;
    private LocaleString messageContent;
    private List<Long> userIds;
    private String type;
    private String entityNumber;
    private String tag;
    private String notifyType;
    private String mobContentUrl;
    private String contentUrl;

    public LocaleString getMessageTitle() { return messageTitle; }
    public void setMessageTitle(LocaleString messageTitle) { this.messageTitle = messageTitle; }
    public LocaleString getMessageContent() { return messageContent; }
    public void setMessageContent(LocaleString messageContent) { this.messageContent = messageContent; }
    public List<Long> getUserIds() { return userIds; }
    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public String getNotifyType() { return notifyType; }
    public void setNotifyType(String notifyType) { this.notifyType = notifyType; }
    public String getMobContentUrl() { return mobContentUrl; }
    public void setMobContentUrl(String mobContentUrl) { this.mobContentUrl = mobContentUrl; }
    public String getContentUrl() { return contentUrl; }
    public void setContentUrl(String contentUrl) { this.contentUrl = contentUrl; }
}
